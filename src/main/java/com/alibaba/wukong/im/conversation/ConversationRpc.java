/*
 * Wraps the remote conversation service for the IM client: each public method checks its
 * arguments, reports a bad one to the callback with code "101002" and returns without calling the
 * service, and otherwise builds a MessageRequestHandler around the caller's callback, gets the
 * IDLConversationService proxy from ServiceFactory and sends the request. Each handler's convert
 * maps the wire result to the type the callback expects; conversation models become
 * ConversationImpl through fromModel with the current uid taken from the injected IMContext.
 * Methods that take a SendMessageModel write the conversation id into it before sending. The two
 * injected fields are filled by the injection adapter after construction and are read only inside
 * handlers.
 */
package com.alibaba.wukong.im.conversation;

import android.text.TextUtils;

import com.alibaba.wukong.Callback;
import com.alibaba.wukong.idl.im.client.IDLConversationService;
import com.alibaba.wukong.idl.im.models.ConversationModel;
import com.alibaba.wukong.idl.im.models.CreateConversationModel;
import com.alibaba.wukong.idl.im.models.MemberRoleModel;
import com.alibaba.wukong.idl.im.models.SendMessageModel;
import com.alibaba.wukong.im.Member;
import com.alibaba.wukong.im.trace.TraceUtil;
import com.alibaba.wukong.im.user.UserConverter;
import com.alibaba.wukong.im.utils.Utils;
import com.selrovel.idl.client.ServiceFactory;

import image.MessageRequestHandler;
import com.alibaba.wukong.im.context.IMContext;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class ConversationRpc {

    @Inject
    protected ConversationRpc() {}

    /**
     * Read only when a response is converted, so conversions use the uid current at that moment
     * rather than at request time.
     */
    @Inject
    protected IMContext mIMContext;

    /**
     * Used only by listMembers, whose handler passes the raw role models to it.
     */
    @Inject
    UserConverter mUserConverter;

    /**
     * Pages through conversations; count must be positive (0 or -5 gives onException and no remote
     * call), while cursor is a Long passed on unchecked and may be null.
     */
    public void listConversations(final Long cursor, final int count, final Callback<List<ConversationImpl>> listener) {
        if (count <= 0) {
            listener.onException("101002", "101002 count must > 0");
            return;
        }

        MessageRequestHandler<List<ConversationModel>, List<ConversationImpl>> handler
                = new MessageRequestHandler<List<ConversationModel>, List<ConversationImpl>>(listener) {
            @Override
            public List<ConversationImpl> convert(List<ConversationModel> rpcDo) {
                return toConversations(rpcDo);
            }

            public List<ConversationImpl> toConversations(List<ConversationModel> rpcDo) {
                List<ConversationImpl> col = new ArrayList<ConversationImpl>();
                for (ConversationModel m : rpcDo) {
                    // Each model is converted with the same uid, looked up again per element from
                    // mIMContext.
                    col.add(ConversationImpl.fromModel(m, mIMContext.getUid()));
                }
                return col;
            }
        };

        // Logs with the handler's message id so this request can be matched with its later trace
        // entries.
        TraceUtil.logInfoWithId(handler.getMid(), "[TAG] ConvRpc list", "[Rpc] listConvs");
        IDLConversationService service = ServiceFactory.get(IDLConversationService.class);
        service.listConversations(cursor, count, handler);
    }

    /**
     * Same validation and conversion as listConversations, but it calls listGroup and writes no
     * trace log.
     */
    public void listGroups(final Long cursor, final int count, final Callback<List<ConversationImpl>> listener) {
        if (count <= 0) {
            listener.onException("101002", "101002 count must > 0");
            return;
        }

        MessageRequestHandler<List<ConversationModel>, List<ConversationImpl>> handler
                = new MessageRequestHandler<List<ConversationModel>, List<ConversationImpl>>(listener) {
            @Override
            public List<ConversationImpl> convert(List<ConversationModel> rpcDo) {
                return toConversations(rpcDo);
            }

            public List<ConversationImpl> toConversations(List<ConversationModel> rpcDo) {
                List<ConversationImpl> col = new ArrayList<ConversationImpl>();
                for (ConversationModel m : rpcDo) {
                    col.add(ConversationImpl.fromModel(m, mIMContext.getUid()));
                }
                return col;
            }
        };

        IDLConversationService service = ServiceFactory.get(IDLConversationService.class);
        service.listGroup(cursor, count, handler);
    }

    /**
     * TextUtils.isEmpty rejects both null and "" ids before any handler is built.
     */
    public void getConversation(String conversationId, final Callback<ConversationImpl> listener) {
        if (TextUtils.isEmpty(conversationId)) {
            listener.onException("101002", "101002 conversation id is empty");
            return;
        }

        MessageRequestHandler<ConversationModel, ConversationImpl> handler
                = new MessageRequestHandler<ConversationModel, ConversationImpl>(listener) {
            @Override
            public ConversationImpl convert(ConversationModel rpcDo) {
                return toConversation(rpcDo);
            }

            public ConversationImpl toConversation(ConversationModel rpcDo) {
                return ConversationImpl.fromModel(rpcDo, mIMContext.getUid());
            }
        };

        TraceUtil.logInfoWithId(handler.getMid(), "[TAG] ConvRpc getConv", "[Rpc] getConv");
        IDLConversationService service = ServiceFactory.get(IDLConversationService.class);
        service.getById(conversationId, handler);
    }

    /**
     * Both the model and its openIds must be present; sendMessageModel is forwarded as given and
     * may be null, and unlike the member methods its conversationId is not set because the id is
     * only known from the service's reply.
     */
    public void createConversation(
            final CreateConversationModel model,
            SendMessageModel sendMessageModel,
            final Callback<ConversationImpl> listener) {

        if (model == null) {
            listener.onException("101002", "101002 model is null");
            return;
        }

        // Null or empty openIds are rejected, which also guarantees openIds.size() is safe to call
        // later in toConversation.
        if (model.openIds == null || model.openIds.size() == 0) {
            listener.onException("101002", "101002 openid is empty");
            return;
        }

        MessageRequestHandler<String, ConversationImpl> handler
                = new MessageRequestHandler<String, ConversationImpl>(listener) {
            @Override
            public ConversationImpl convert(String rpcDo) {
                return toConversation(rpcDo);
            }

            // The service returns only the new conversation id as a String, so the
            // ConversationImpl is assembled locally from that id and the captured request model.
            public ConversationImpl toConversation(String rpcDo) {
                ConversationImpl conversation = new ConversationImpl();
                conversation.conversationId = rpcDo;
                // One more than the number of requested ids: three openIds give a memberCount of
                // 4.
                conversation.memberCount = model.openIds.size() + 1;

                // any requested type other than 1 is stored as 2
                if (model.type != null && model.type.intValue() == 1) {
                    // A null type falls to the else branch as well, so only an explicit 1 is kept.
                    conversation.type = 1;
                } else {
                    conversation.type = 2;
                }
                conversation.title = model.title;
                conversation.icon = model.icon;
                // The creation time is the device clock when the reply is converted, not a value
                // from the service.
                conversation.createdAt = System.currentTimeMillis();
                conversation.tag = Utils.longValue(model.tag);
                conversation.extension = model.extension;
                return conversation;
            }
        };

        TraceUtil.logInfoWithId(handler.getMid(), "[TAG] ConvRpc create", "[Rpc] createConv");
        IDLConversationService service = ServiceFactory.get(IDLConversationService.class);
        service.create(model, sendMessageModel, handler);
    }

    /**
     * Hides one conversation; an empty or null id fails with a message that is just the code.
     */
    public void hideConversation(String conversationId, final Callback<Void> listener) {
        if (TextUtils.isEmpty(conversationId)) {
            listener.onException("101002", "101002");
            return;
        }

        // The service returns no value, so convert yields null and the callback receives null on
        // success.
        MessageRequestHandler<Void, Void> handler = new MessageRequestHandler<Void, Void>(listener) {
            @Override
            public Void convert(Void rpcDo) {
                return null;
            }
        };

        IDLConversationService service = ServiceFactory.get(IDLConversationService.class);
        service.hide(conversationId, handler);
    }

    /**
     * count is an Integer unboxed by the comparison below, so it must be non-null; offset is
     * forwarded without checks.
     */
    public void listMembers(
            String conversationId, Integer offset, Integer count, final Callback<List<Member>> listener) {

        if (TextUtils.isEmpty(conversationId)) {
            listener.onException("101002", "PARAMETER_ERR:  conversation id is empty");
            return;
        }

        if (count <= 0) {
            listener.onException("101002", "PARAMETER_ERR:  count must > 0");
            return;
        }

        MessageRequestHandler<List<MemberRoleModel>, List<Member>> handler
                = new MessageRequestHandler<List<MemberRoleModel>, List<Member>>(listener) {
            @Override
            public List<Member> convert(List<MemberRoleModel> rpcDo) {
                return toMembers(rpcDo);
            }

            // Overriding notifyResult sends the raw role models and the caller's listener to
            // UserConverter.getMembers, so the member list the callback receives comes from the
            // converter rather than from toMembers.
            @Override
            public void notifyResult(List<MemberRoleModel> rpcDo) {
                handleMembers(rpcDo);
            }

            public void handleMembers(List<MemberRoleModel> rpcDo) {
                mUserConverter.getMembers(rpcDo, listener);
            }

            public List<Member> toMembers(List<MemberRoleModel> rpcDo) {
                return null;
            }
        };

        IDLConversationService service = ServiceFactory.get(IDLConversationService.class);
        service.listMembers(conversationId, offset, count, handler);
    }

    /**
     * Writes conversationId into the caller's sendMessageModel, changing the caller's object, so
     * the message sent with the request carries this conversation; the service's list of ids goes
     * to the callback unchanged.
     */
    public void addMembers(String conversationId, List<Long> openIds, final SendMessageModel sendMessageModel, final Callback<List<Long>> listener) {
        if (TextUtils.isEmpty(conversationId)) {
            listener.onException("101002", "101002 conversation id is empty");
            return;
        }

        if (openIds == null || openIds.size() == 0) {
            listener.onException("101002", "101002 openid is empty");
            return;
        }

        if (sendMessageModel != null) {
            sendMessageModel.conversationId = conversationId;
        }

        MessageRequestHandler<List<Long>, List<Long>> handler
                = new MessageRequestHandler<List<Long>, List<Long>>(listener) {
            @Override
            public List<Long> convert(List<Long> rpcDo) {
                return toIds(rpcDo);
            }

            public List<Long> toIds(List<Long> rpcDo) {
                return rpcDo;
            }
        };

        IDLConversationService service = ServiceFactory.get(IDLConversationService.class);
        service.addMembers(conversationId, openIds, sendMessageModel, handler);
    }

    /**
     * Same checks and sendMessageModel stamping as addMembers; isCleanUp is a Boolean forwarded as
     * is, including null.
     */
    public void removeMembers(String conversationId, List<Long> openIds, Boolean isCleanUp, final SendMessageModel sendMessageModel,
                              final Callback<List<Long>> listener) {
        if (TextUtils.isEmpty(conversationId)) {
            listener.onException("101002", "101002 conversation id is empty");
            return;
        }

        if (openIds == null || openIds.size() == 0) {
            listener.onException("101002", "101002 openid is empty");
            return;
        }

        if (sendMessageModel != null) {
            sendMessageModel.conversationId = conversationId;
        }

        MessageRequestHandler<List<Long>, List<Long>> handler
                = new MessageRequestHandler<List<Long>, List<Long>>(listener) {
            @Override
            public List<Long> convert(List<Long> rpcDo) {
                return toIds(rpcDo);
            }

            public List<Long> toIds(List<Long> rpcDo) {
                return rpcDo;
            }
        };

        IDLConversationService service = ServiceFactory.get(IDLConversationService.class);
        service.removeMembers(conversationId, openIds, isCleanUp, sendMessageModel, handler);
    }

    /**
     * Only the id is checked: newTitle may be null or empty and is sent unchanged, unlike
     * updateIcon, which rejects an empty icon.
     */
    public void updateTitle(final String conversationId, String newTitle, final SendMessageModel sendMessageModel, final Callback<Void> listener) {
        if (TextUtils.isEmpty(conversationId)) {
            listener.onException("101002", "101002 conversation id is empty");
            return;
        }

        if (sendMessageModel != null) {
            sendMessageModel.conversationId = conversationId;
        }

        MessageRequestHandler<Void, Void> handler = new MessageRequestHandler<Void, Void>(listener) {
            @Override
            public Void convert(Void rpcDo) {
                return null;
            }
        };

        IDLConversationService service = ServiceFactory.get(IDLConversationService.class);
        service.updateTitle(conversationId, newTitle, sendMessageModel, handler);
    }

    /**
     * Both the conversation id and the new icon must be non-empty before sendMessageModel is
     * modified, so a rejected call leaves the caller's model untouched.
     */
    public void updateIcon(final String conversationId, String newIcon, final SendMessageModel sendMessageModel, final Callback<Void> listener) {
        if (TextUtils.isEmpty(conversationId)) {
            listener.onException("101002", "101002 conversation id is empty");
            return;
        }

        if (TextUtils.isEmpty(newIcon)) {
            listener.onException("101002", "101002 icon is empty");
            return;
        }

        if (sendMessageModel != null) {
            sendMessageModel.conversationId = conversationId;
        }

        MessageRequestHandler<Void, Void> handler = new MessageRequestHandler<Void, Void>(listener) {
            @Override
            public Void convert(Void rpcDo) {
                return null;
            }
        };

        IDLConversationService service = ServiceFactory.get(IDLConversationService.class);
        service.updateIcon(conversationId, newIcon, sendMessageModel, handler);
    }

    /**
     * tag is a primitive long, so every value, including 0 and negatives, is accepted and sent.
     */
    public void updateTag(final String conversationId, long tag, final Callback<Void> listener) {
        if (TextUtils.isEmpty(conversationId)) {
            listener.onException("101002", "101002 conversation id is empty");
            return;
        }

        MessageRequestHandler<Void, Void> handler = new MessageRequestHandler<Void, Void>(listener) {
            @Override
            public Void convert(Void rpcDo) {
                return null;
            }
        };

        IDLConversationService service = ServiceFactory.get(IDLConversationService.class);
        service.updateTag(conversationId, tag, handler);
    }

    /**
     * A null map is rejected, but an empty map passes and is sent to the service.
     */
    public void updateExtension(final String conversationId, Map<String, String> extension, final Callback<Void> listener) {
        if (TextUtils.isEmpty(conversationId)) {
            listener.onException("101002", "101002 conversation id is empty");
            return;
        }
        if (extension == null) {
            listener.onException("101002", "101002 extension is null");
            return;
        }

        MessageRequestHandler<Void, Void> handler = new MessageRequestHandler<Void, Void>(listener) {
            @Override
            public Void convert(Void rpcDo) {
                return null;
            }
        };

        IDLConversationService service = ServiceFactory.get(IDLConversationService.class);
        service.updateExtension(conversationId, extension, handler);
    }

    /**
     * Leaves the conversation; sendMessageModel, if given, gets the conversation id, and isCleanUp
     * is forwarded unchecked.
     */
    public void quitConversation(String conversationId, Boolean isCleanUp, final SendMessageModel sendMessageModel, final Callback<Void> listener) {
        if (TextUtils.isEmpty(conversationId)) {
            listener.onException("101002", "101002 conversation id is empty");
            return;
        }

        if (sendMessageModel != null) {
            sendMessageModel.conversationId = conversationId;
        }

        MessageRequestHandler<Void, Void> handler = new MessageRequestHandler<Void, Void>(listener) {
            @Override
            public Void convert(Void rpcDo) {
                return null;
            }
        };

        IDLConversationService service = ServiceFactory.get(IDLConversationService.class);
        service.quit(conversationId, isCleanUp, sendMessageModel, handler);
    }

    /**
     * status is forwarded as any int; only the conversation id is validated.
     */
    public void updateNotificationOff(final String conversationId, int status, final Callback<Void> listener) {
        if (TextUtils.isEmpty(conversationId)) {
            listener.onException("101002", "101002 conversation id is empty");
            return;
        }

        MessageRequestHandler<Void, Void> handler = new MessageRequestHandler<Void, Void>(listener) {
            @Override
            public Void convert(Void rpcDo) {
                return null;
            }
        };

        IDLConversationService service = ServiceFactory.get(IDLConversationService.class);
        service.updateNotificationOff(conversationId, status, handler);
    }

    /**
     * Hides several conversations in one request; only the list itself is checked, so null or
     * empty ids inside it reach the service.
     */
    public void hideConversations(List<String> conversationIds, final Callback<Void> listener) {
        if (conversationIds == null || conversationIds.isEmpty()) {
            listener.onException("101002", "101002");
            return;
        }

        MessageRequestHandler<Void, Void> handler = new MessageRequestHandler<Void, Void>(listener) {
            @Override
            public Void convert(Void rpcDo) {
                return null;
            }
        };

        IDLConversationService service = ServiceFactory.get(IDLConversationService.class);
        service.hides(conversationIds, handler);
    }

    /**
     * The Long returned by the service passes through passThrough unchanged to the callback.
     */
    public void setTop(String conversationId, boolean toTop, final Callback<Long> listener) {
        if (TextUtils.isEmpty(conversationId)) {
            listener.onException("101002", "101002");
            return;
        }

        MessageRequestHandler<Long, Long> handler = new MessageRequestHandler<Long, Long>(listener) {
            @Override
            public Long convert(Long rpcDo) {
                return passThrough(rpcDo);
            }

            public Long passThrough(Long rpcDo) {
                return rpcDo;
            }
        };

        IDLConversationService service = ServiceFactory.get(IDLConversationService.class);
        service.setTop(conversationId, toTop, handler);
    }
}
