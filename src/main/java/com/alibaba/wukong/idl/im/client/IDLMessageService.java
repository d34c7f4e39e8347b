/*
 * Declares the asynchronous message calls: listing messages, looking one up by id, removing one or
 * several messages, updating per-member tags and extensions, and querying unread members, top
 * users and per-member read status. Every call passes its result to a trailing RequestHandler.
 */
package com.alibaba.wukong.idl.im.client;

import com.alibaba.wukong.idl.im.models.MemberMessageStatusModel;
import com.alibaba.wukong.idl.im.models.MessageModel;
import com.alibaba.wukong.idl.im.models.UnReadMemberModel;
import com.selrovel.idl.client.RequestHandler;
import com.selrovel.idl.service.SClient;

import java.util.List;
import java.util.Map;

public interface IDLMessageService extends SClient {

    void listUnreadMembers(Long mid, RequestHandler<List<UnReadMemberModel>> callback);

    void updateMemberTag(List<Long> uids, Long mid, Long nTagMask, RequestHandler<Void> callback);

    /**
     * isAsc sets the direction from startTimestamp, and count caps the page size.
     */
    void listMessages(String cid, Boolean isAsc, Long startTimestamp, Integer count,
            RequestHandler<List<MessageModel>> callback);

    void remove(Long mid, RequestHandler<Void> callback);

    void getMessageById(Long mid, RequestHandler<MessageModel> callback);

    /**
     * Sets the tag and the extension for the given members in one call, where the two methods
     * above each set only one of them.
     */
    void updateMemberTagAndExt(List<Long> uids, Long mid, Long tag, Map<String, String> ext,
            RequestHandler<Void> callback);

    void updateMemberExtension(List<Long> uids, Long mid, Map<String, String> extension,
            RequestHandler<Void> callback);

    void listTopUsers(Long startUid, Long mid, Integer size, RequestHandler<List<Long>> callback);

    void listMemberStatusByMessageId(List<Long> toUids, Long messageId,
            RequestHandler<List<MemberMessageStatusModel>> callback);

    /**
     * Batch form of remove, taking a list of message ids.
     */
    void removes(List<Long> mids, RequestHandler<Void> callback);
}
