/*
 * Declares the asynchronous conversation calls: creating, fetching, listing, updating title, icon,
 * tags, info and extensions, managing members, pinning, hiding and muting. Every call passes its
 * result to a trailing RequestHandler.
 */
package com.alibaba.wukong.idl.im.client;

import com.alibaba.wukong.idl.im.models.ConversationInfoModel;
import com.alibaba.wukong.idl.im.models.ConversationModel;
import com.alibaba.wukong.idl.im.models.CreateConversationModel;
import com.alibaba.wukong.idl.im.models.MemberRoleModel;
import com.alibaba.wukong.idl.im.models.SendMessageModel;
import com.selrovel.idl.client.RequestHandler;
import com.selrovel.idl.service.SClient;

import java.util.List;
import java.util.Map;

public interface IDLConversationService extends SClient {

    /**
     * Creation takes an optional message to send with the new conversation and returns the new
     * conversation id as a String.
     */
    void create(CreateConversationModel req, SendMessageModel sendMessage, RequestHandler<String> callback);

    void getById(String cid, RequestHandler<ConversationModel> callback);

    void listNewest(Integer count, RequestHandler<List<ConversationModel>> callback);

    void updateTitle(String cid, String title, SendMessageModel sendMessage, RequestHandler<Void> callback);

    /**
     * addMembers and removeMembers return a list of user ids instead of Void.
     */
    void addMembers(String cid, List<Long> uids, SendMessageModel sendMessage, RequestHandler<List<Long>> callback);

    /**
     * keepHistory here and in quit is passed as a boxed Boolean, so it may be null.
     */
    void removeMembers(String cid, List<Long> uids, Boolean keepHistory, SendMessageModel sendMessage,
            RequestHandler<List<Long>> callback);

    void quit(String cid, Boolean keepHistory, SendMessageModel sendMessage, RequestHandler<Void> callback);

    /**
     * listConversations pages by start timestamp and count, while listGroup pages by start id and
     * count.
     */
    void listConversations(Long startTimestamp, Integer count, RequestHandler<List<ConversationModel>> callback);

    void updateIcon(String cid, String iconUrl, SendMessageModel sendMessage, RequestHandler<Void> callback);

    void updateExtension(String cid, Map<String, String> ext, RequestHandler<Void> callback);

    void listMembers(String cid, Integer types, Integer count, RequestHandler<List<MemberRoleModel>> callback);

    void getByIdUnlimited(String cid, RequestHandler<ConversationModel> callback);

    /**
     * setTop is the only update call that returns a value, a Long.
     */
    void setTop(String cid, Boolean isTop, RequestHandler<Long> callback);

    void updateTag(String cid, Long nTagMask, RequestHandler<Void> callback);

    void updateNotificationOff(String cid, Integer bOff, RequestHandler<Void> callback);

    void listGroup(Long startId, Integer count, RequestHandler<List<ConversationModel>> callback);

    void hide(String cid, RequestHandler<Void> callback);

    /**
     * Batch form of hide, taking several conversation ids in one call.
     */
    void hides(List<String> cids, RequestHandler<Void> callback);

    void updateInfo(ConversationInfoModel conversation, RequestHandler<Void> callback);

    void updateMemberExtension(String cid, List<Long> uids, Map<String, String> extension,
            RequestHandler<Void> callback);
}
