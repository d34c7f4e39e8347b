/*
 * Wraps the remote message services in callback-based methods. Each public method first checks its
 * arguments; on bad input it reports code 101002 to the callback (if any) and returns. Otherwise
 * it builds a MessageRequestHandler whose convert turns the service's reply model into the
 * caller's type, and hands that handler to a service interface obtained from ServiceFactory.
 * IMContext supplies the current user's id and nickname, and ConversationCache attaches the local
 * conversation object to converted messages. UserConverter receives the raw results of the two
 * member-status queries along with the caller's callback. Apart from the injected fields, no state
 * is kept between calls.
 */
package com.alibaba.wukong.im.message;

import android.text.TextUtils;

import com.alibaba.wukong.Callback;
import com.alibaba.wukong.idl.im.client.IDLMessageService;
import com.alibaba.wukong.idl.im.client.IDLMessageStatusService;
import com.alibaba.wukong.idl.im.client.IDLSendService;
import com.alibaba.wukong.idl.im.models.MemberMessageStatusModel;
import com.alibaba.wukong.idl.im.models.MessageModel;
import com.alibaba.wukong.idl.im.models.SendResultModel;
import com.alibaba.wukong.idl.im.models.SenderMessageStatusModel;
import com.alibaba.wukong.idl.im.models.UnReadMemberModel;
import com.alibaba.wukong.im.Message;
import com.alibaba.wukong.im.MessageReceiver;
import com.alibaba.wukong.im.UnreadMember;
import com.alibaba.wukong.im.conversation.ConversationCache;
import com.alibaba.wukong.im.conversation.ConversationImpl;
import com.alibaba.wukong.im.trace.TraceUtil;
import com.alibaba.wukong.im.user.UserConverter;
import com.alibaba.wukong.im.utils.Utils;
import com.selrovel.idl.client.ServiceFactory;

import image.MessageFactory;
import image.MessageRequestHandler;
import image.RequestValidator;
import com.alibaba.wukong.im.context.IMContext;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class MessageRpc {

    /**
     * Set by MessageRpc$$InjectAdapter after construction, so it is still null inside the
     * constructor.
     */
    @Inject
    protected IMContext mIMContext;
    @Inject
    protected ConversationCache mConversationCache;
    @Inject
    UserConverter mUserConverter;

    @Inject
    protected MessageRpc() {
    }

    /**
     * Sends a new message. On success it updates the same MessageImpl in place and returns that
     * object to the callback, instead of building a new one. A null message fails with 101002 and
     * nothing is sent.
     */
    public void sendMessage(final MessageImpl message, final Callback<MessageImpl> callback) {
        if (message == null) {
            if (callback != null) {
                callback.onException("101002", "PARAMETER_ERR:  message is null");
            }
            return;
        }
        MessageRequestHandler<SendResultModel, MessageImpl> rpcHandler = new MessageRequestHandler<SendResultModel, MessageImpl>(
                callback) {
            @Override
            public MessageImpl convert(SendResultModel param) {
                // A null reply gives a null result and leaves the message as it was.
                if (param == null) {
                    return null;
                }
                message.messageId = Utils.longValue(param.messageId);
                message.createdAt = Utils.longValue(param.createdAt);
                message.sequence = message.createdAt;// set sequence by created at default
                message.status = Message.MessageStatus.SENT;

                SenderMessageStatusModel pendingResult = param.model;
                // Unread and receiver counts are written only when the reply carries a sender
                // status model; otherwise the message keeps the counts it already had.
                if (pendingResult != null) {
                    message.unreadCount = Utils.intValue(param.model.unReadCount);
                    message.receiverCount = Utils.intValue(param.model.totalCount);
                }

                return message;
            }
        };

        TraceUtil.logInfoWithId(rpcHandler.getMid(), "[TAG] MsgRpc send", "[Rpc] sendMsg");

        // The current user's nickname from IMContext goes into the send model together with the
        // message.
        ServiceFactory.get(IDLSendService.class).send(MessageFactory.toSendModel(message, mIMContext.getNickname()),
                rpcHandler);
    }

    /**
     * Zero and negative ids are rejected with 101002 before any request is made. convert passes
     * the Void reply straight through, so the callback learns only success or failure.
     */
    public void deleteMessage(long messageId, final Callback<Void> callback) {
        if (messageId <= 0) {
            if (callback != null) {
                callback.onException("101002", "PARAMETER_ERR:  invalid messageId");
            }
            return;
        }
        MessageRequestHandler<Void, Void> rpcHandler = new MessageRequestHandler<Void, Void>(callback) {
            @Override
            public Void convert(Void rpcDo) {
                return rpcDo;
            }
        };

        TraceUtil.logInfoWithId(rpcHandler.getMid(), "[TAG] MsgRpc delMsg", "[Rpc] DelMsg");

        ServiceFactory.get(IDLMessageService.class).remove(messageId, rpcHandler);
    }

    /**
     * Marks a batch of messages as read in a single request. A null or empty list fails with
     * 101002.
     */
    public void markMessagesRead(final List<Long> messageIds, final Callback<Void> callback) {
        if (messageIds == null || messageIds.isEmpty()) {
            if (callback != null) {
                callback.onException("101002", "PARAMETER_ERR:  messageIds is null or empty");
            }
            return;
        }

        MessageRequestHandler<Void, Void> rpcHandler = new MessageRequestHandler<Void, Void>(
                callback) {
            @Override
            public Void convert(Void rpcDo) {
                return rpcDo;
            }
        };

        TraceUtil.logInfoWithId(rpcHandler.getMid(), "[TAG] MsgRpc readMsgs", "[Rpc] readMsgs");

        ServiceFactory.get(IDLMessageStatusService.class).updateToRead(
                messageIds,
                rpcHandler);
    }

    /**
     * Only a positive messageId is accepted. notifyResult is overridden so that the raw
     * UnReadMemberModel list goes to UserConverter together with the caller's callback. convert
     * just returns null.
     */
    public void getUnreadMembers(long messageId, final Callback<List<UnreadMember>> callback) {
        if (messageId <= 0) {
            if (callback != null) {
                callback.onException("101002", "PARAMETER_ERR:  invalid messageId");
            }
            return;
        }

        MessageRequestHandler<List<UnReadMemberModel>, List<UnreadMember>> rpcHandler =
                new MessageRequestHandler<List<UnReadMemberModel>, List<UnreadMember>>(
                        (Callback) callback) {
                    @Override
                    public void notifyResult(List<UnReadMemberModel> rpcDo) {
                        mUserConverter.getUnreadMembers(rpcDo, callback);
                    }

                    @Override
                    public List<UnreadMember> convert(List<UnReadMemberModel> param) {
                        return null;
                    }
                };

        ServiceFactory.get(IDLMessageService.class).listUnreadMembers(messageId, rpcHandler);
    }

    /**
     * Fetches one page of a conversation's messages from the server. The creation time of
     * referObjects is the reference point, and isGreaterThan chooses which side of that time to
     * list. count is passed on unchecked.
     */
    public void listMessages(final String cid, MessageImpl referObjects,
                              boolean isGreaterThan, int count, Callback<List<MessageImpl>> callback) {
        if (TextUtils.isEmpty(cid)) {
            if (callback != null) {
                callback.onException("101002", "PARAMETER_ERR:  conversationId is empty");
            }
            return;
        }

        MessageRequestHandler<List<MessageModel>, List<MessageImpl>> rpcHandler =
                new MessageRequestHandler<List<MessageModel>, List<MessageImpl>>(
                        callback) {
                    @Override
                    public List<MessageImpl> convert(List<MessageModel> params) {
                        // Always returns a list, never null. A null reply gives an empty list, and
                        // null entries are skipped, so the result can be shorter than the reply.
                        List<MessageImpl> results = new ArrayList<MessageImpl>();
                        if (params == null) {
                            return results;
                        }

                        // The conversation is looked up once, before the loop, and the same object
                        // is shared by every converted message.
                        ConversationImpl conversation = mConversationCache.getConversation(cid);

                        for (MessageModel param : params) {
                            if (param == null) {
                                continue;
                            }
                            MessageImpl message = MessageFactory.toMessage(param, mIMContext.getUid(), conversation);
                            // 获取远端消息的列表
                            results.add(message);
                        }

                        return results;
                    }

                };

        // Example: with no reference message, refTime is 0. For a query with isGreaterThan false,
        // 0 becomes Long.MAX_VALUE, which lies after every real timestamp; a query with
        // isGreaterThan true keeps 0. A reference createdAt of 5000 stays 5000 in both cases.
        long refTime = referObjects == null ? 0 : referObjects.createdAt;

        if (!isGreaterThan && refTime <= 0) {
            refTime = Long.MAX_VALUE;
        }

        TraceUtil.logInfoWithId(rpcHandler.getMid(), "[TAG] MsgRpc getMsgs", "[Rpc] listMsgs");

        // History pages get a 20-second timeout (20 * 1000 ms), set on the handler before the
        // request goes out.
        rpcHandler.setTimeout(20 * 1000L);

        ServiceFactory.get(IDLMessageService.class).listMessages(
                cid, isGreaterThan, refTime, count, rpcHandler);
    }

    /**
     * Forwards an already sent message to another conversation, identified by its server
     * messageId; the source message itself is not changed. On success, a new MessageImpl is built
     * as a copy belonging to toCid and to the current user.
     */
    public void forwardMessage(final MessageImpl message, final String toCid, final Callback<MessageImpl> callback) {
        if (message == null) {
            if (callback != null) {
                callback.onException("101002", "PARAMETER_ERR:  forward message is null");
            }
            return;
        }
        if (TextUtils.isEmpty(toCid)) {
            if (callback != null) {
                callback.onException("101002", "PARAMETER_ERR:  toConversationId is empty");
            }
            return;
        }

        // The local id is made before the request, so the same uuid goes into the forward model
        // and later into the copy's localId.
        final String uuid = RequestValidator.generateMessageId();

        MessageRequestHandler<SendResultModel, MessageImpl> handler = new MessageRequestHandler<SendResultModel, MessageImpl>(
                callback) {
            @Override
            public MessageImpl convert(SendResultModel result) {
                if (result == null) {
                    return null;
                }
                MessageImpl forwardedMessage = new MessageImpl();
                // copyMessage fills the new object from the source. Every field the forwarded copy
                // needs to differ is overwritten after this call, so the call must stay first.
                MessageFactory.copyMessage(message, forwardedMessage, false);
                forwardedMessage.conversation = mConversationCache.getConversation(toCid);
                forwardedMessage.localId = uuid;
                forwardedMessage.senderId = mIMContext.getUid();
                forwardedMessage.messageId = Utils.longValue(result.messageId);
                forwardedMessage.createdAt = Utils.longValue(result.createdAt);
                forwardedMessage.sequence = forwardedMessage.createdAt;// set sequence by created at default

                // The copy is marked SENT and read, whatever state the source message was in.
                forwardedMessage.status = Message.MessageStatus.SENT;
                forwardedMessage.haveRead = true;

                SenderMessageStatusModel pendingResult = result.model;
                if (pendingResult != null) {
                    forwardedMessage.unreadCount = Utils.intValue(result.model.unReadCount);
                    forwardedMessage.receiverCount = Utils.intValue(result.model.totalCount);
                }

                return forwardedMessage;
            }
        };

        TraceUtil.logInfoWithId(handler.getMid(), "[TAG] MsgRpc forward", "[Rpc] fwdMsg");

        IDLSendService pushSendService = ServiceFactory.get(IDLSendService.class);
        pushSendService.forward(
                MessageFactory.toForwardModel(uuid, message.messageId, toCid, mIMContext.getNickname()),
                handler);
    }

    /**
     * Needs a positive messageId and a non-empty member list; each failure is reported as 101002.
     * Unlike most methods here, it writes no trace line.
     */
    public void tagMembers(long messageId, long tag, List<Long> memberIds, Callback<Void> callback) {
        if (messageId <= 0) {
            if (callback != null) {
                callback.onException("101002", "PARAMETER_ERR:  invalid messageId");
            }
            return;
        }

        if (memberIds == null || memberIds.isEmpty()) {
            if (callback != null) {
                callback.onException("101002", "PARAMETER_ERR:  openIds is null or empty");
            }
            return;
        }

        MessageRequestHandler<Void, Void> rpcHandler = new MessageRequestHandler<Void, Void>(
                callback) {
            @Override
            public Void convert(Void rpcDo) {
                return rpcDo;
            }
        };

        // The service takes the member list first, then messageId and tag, which differs from this
        // method's parameter order.
        ServiceFactory.get(IDLMessageService.class).updateMemberTag(
                memberIds,
                messageId,
                tag,
                rpcHandler);
    }

    /**
     * Only messageId is checked; cid is used unchecked to look up the conversation for the
     * converted message.
     */
    public void getMessage(long messageId, final String cid, Callback<MessageImpl> callback) {
        if (messageId <= 0) {
            if (callback != null) {
                callback.onException("101002", "PARAMETER_ERR:  invalid messageId");
            }
            return;
        }
        MessageRequestHandler<MessageModel, MessageImpl> rpcHandler = new MessageRequestHandler<MessageModel, MessageImpl>(
                callback) {
            @Override
            public MessageImpl convert(MessageModel param) {
                // refresh user
                if (param != null && param.baseMessage != null
                        && param.baseMessage.openIdEx != null) {

                    // When the reply names a sender through openIdEx, UserConverter is asked to
                    // refresh that user before the message is built.
                    mUserConverter.refreshUser(
                            Utils.longValue(param.baseMessage.openIdEx.openId),
                            Utils.longValue(param.baseMessage.openIdEx.tag));
                }

                // This line is reached even when param is null; what toMessage returns in that
                // case is up to MessageFactory.
                MessageImpl message = MessageFactory.toMessage(param, mIMContext.getUid(), mConversationCache.getConversation(cid));

                return message;
            }
        };

        TraceUtil.logInfoWithId(rpcHandler.getMid(), "[TAG] MsgRpc getMsg", "[Rpc] getMsg");

        ServiceFactory.get(IDLMessageService.class).getMessageById(messageId, rpcHandler);
    }

    /**
     * 获取群成员已读状态
     */
    public void getMemberStatuses(List<Long> memberIds, long messageId, final Callback<List<MessageReceiver>> callback) {
        // Only messageId is checked. memberIds goes to the service exactly as given, including
        // null.
        if (messageId <= 0) {
            if (callback != null) {
                callback.onException("101002", "PARAMETER_ERR:  invalid messageId");
            }
            return;
        }

        MessageRequestHandler<List<MemberMessageStatusModel>, List<MessageReceiver>> rpcHandler =
                new MessageRequestHandler<List<MemberMessageStatusModel>, List<MessageReceiver>>(
                        (Callback) callback) {
                    @Override
                    public void notifyResult(List<MemberMessageStatusModel> rpcDo) {
                        // As in getUnreadMembers, the raw status models and the caller's callback
                        // go to UserConverter, and convert returns null.
                        mUserConverter.getMessageReceivers(rpcDo, callback);
                    }

                    @Override
                    public List<MessageReceiver> convert(List<MemberMessageStatusModel> param) {
                        return null;
                    }
                };

        ServiceFactory.get(IDLMessageService.class).listMemberStatusByMessageId(
                memberIds, messageId, rpcHandler);
    }

    /**
     * Deletes several messages on the server in one request. MessageServiceImpl.removeMessages
     * calls this with the ids left after it filters out invalid ones.
     */
    public void removeMessages(List<Long> messageIds, Callback<Void> callback) {
        if (messageIds == null || messageIds.isEmpty()) {
            if (callback != null) {
                callback.onException("101002", "PARAMETER_ERR:  messageIds is null or empty");
            }
            return;
        }
        MessageRequestHandler<Void, Void> rpcHandler = new MessageRequestHandler<Void, Void>(callback) {
            @Override
            public Void convert(Void rpcDo) {
                return rpcDo;
            }
        };

        TraceUtil.logInfoWithId(rpcHandler.getMid(), "[TAG] MsgRpc delMsgs", "[Rpc] DelMsgs");

        ServiceFactory.get(IDLMessageService.class).removes(messageIds, rpcHandler);
    }

}
