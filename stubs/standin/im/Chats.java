package standin.im;

import com.alibaba.wukong.idl.im.models.BaseConversationModel;
import com.alibaba.wukong.idl.im.models.BaseMessageModel;
import com.alibaba.wukong.idl.im.models.ConversationModel;
import com.alibaba.wukong.idl.im.models.ConversationNotificationModel;
import com.alibaba.wukong.idl.im.models.ConversationPrivateModel;
import com.alibaba.wukong.idl.im.models.CreateConversationModel;
import com.alibaba.wukong.idl.im.models.DeliveryMessageReadStatusModel;
import com.alibaba.wukong.idl.im.models.DeliveryMessageStatusModel;
import com.alibaba.wukong.idl.im.models.ForwardMessageModel;
import com.alibaba.wukong.idl.im.models.MemberMessageStatusModel;
import com.alibaba.wukong.idl.im.models.MemberRoleModel;
import com.alibaba.wukong.idl.im.models.MessageModel;
import com.alibaba.wukong.idl.im.models.MessageReadStatusListModel;
import com.alibaba.wukong.idl.im.models.MessageTagNoticeModel;
import com.alibaba.wukong.idl.im.models.OpenIdExModel;
import com.alibaba.wukong.idl.im.models.ReceiverMessageStatusModel;
import com.alibaba.wukong.idl.im.models.ReconnectMessageModel;
import com.alibaba.wukong.idl.im.models.SendMessageModel;
import com.alibaba.wukong.idl.im.models.SendResultModel;
import com.alibaba.wukong.idl.im.models.SenderMessageStatusModel;
import com.alibaba.wukong.idl.im.models.UnReadMemberModel;
import com.alibaba.wukong.im.Conversation.ConversationStatus;
import com.alibaba.wukong.im.Member.RoleType;
import com.alibaba.wukong.im.Message.ReadStatus;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in IM server (stubs/): the IDLSend, IDLConversation, IDLMessage and IDLMessageStatus
 * domains, over conversations and messages kept in memory. A single chat ("a:b", the smaller open
 * id first) comes to be with its first message; a group ("g<n>") with create. Each message is
 * pushed (/s/msg) to the other members; one a member's client did not take is pushed again in a
 * /s/reconn when that member subscribes or registers a link with his token. Changes of a conversation are pushed (/s/convex) to its
 * members, private changes (/s/conp) to the member's other links; reading a message pushes its
 * new counts (/s/msgstatus) to its sender and the read ids (/s/readstatus) to the reader's other
 * links. Unread counts, read and delivery states are kept per member.
 */
public class Chats {

    static class Member {
        int role;
        ConversationStatus status = ConversationStatus.NORMAL;
        boolean hidden;
        int notificationOff;
        long top;

        Member(RoleType role) {
            this.role = role.typeValue();
        }
    }

    static class Conv {
        String cid;
        int type;
        String title;
        String icon;
        Map<String, String> extension;
        long createdAt;
        long tag;
        final Map<Long, Member> members = new LinkedHashMap<Long, Member>();
        final List<Msg> messages = new ArrayList<Msg>();

        List<Long> active() {
            List<Long> ids = new ArrayList<Long>();
            for (Map.Entry<Long, Member> e : members.entrySet()) {
                if (e.getValue().status == ConversationStatus.NORMAL) {
                    ids.add(e.getKey());
                }
            }
            return ids;
        }
    }

    static class Msg {
        long mid;
        long createdAt;
        long sender;
        Conv conv;
        SendMessageModel sent;
        final Set<Long> receivers = new LinkedHashSet<Long>();
        final Set<Long> readers = new HashSet<Long>();
        final Set<Long> delivered = new HashSet<Long>();
        final Set<Long> removedFor = new HashSet<Long>();
        final Map<Long, Long> tags = new HashMap<Long, Long>();
    }

    private final ImServer server;
    private final Map<String, Conv> convs = new LinkedHashMap<String, Conv>();
    private final Map<Long, Msg> messages = new HashMap<Long, Msg>();
    private final Map<Long, Set<Long>> undelivered = new HashMap<Long, Set<Long>>();
    // ids go on from the time of the start, as clients keep the ids of an earlier run
    private long lastMid = System.currentTimeMillis() * 1000;
    private long lastTime;
    private long groups = lastMid;

    Chats(ImServer server) {
        this.server = server;
    }

    // IDLSend

    public synchronized SendResultModel send(SendMessageModel message, Link link) {
        Msg msg = post(conv(message.conversationId, link.openId, true), link.openId, message);
        SendResultModel result = new SendResultModel();
        result.messageId = msg.mid;
        result.createdAt = msg.createdAt;
        result.model = senderStatus(msg);
        return result;
    }

    public synchronized SendResultModel forward(ForwardMessageModel forward, Link link) {
        Msg src = visible(forward.messageId, link.openId);
        SendMessageModel copy = new SendMessageModel();
        copy.conversationId = forward.toConversationId;
        copy.uuid = forward.uuid;
        copy.type = src.sent.type;
        copy.creatorType = src.sent.creatorType;
        copy.contentType = src.sent.contentType;
        copy.content = src.sent.content;
        copy.nickName = forward.nickName;
        return send(copy, link);
    }

    // IDLConversation

    public synchronized String create(CreateConversationModel request, SendMessageModel message, Link link) {
        Conv c = new Conv();
        c.cid = "g" + (++groups);
        c.type = request.type == null ? 2 : request.type;
        c.title = request.title;
        c.icon = request.icon;
        c.extension = request.extension;
        c.tag = request.tag == null ? 0 : request.tag;
        c.createdAt = now();
        c.members.put(link.openId, new Member(RoleType.MASTER));
        for (Long id : request.openIds) {
            if (!c.members.containsKey(id) && server.users.byImOpenId(id) != null) {
                c.members.put(id, new Member(RoleType.MEMBER));
            }
        }
        convs.put(c.cid, c);
        post(c, link.openId, message);
        changed(c, link);
        return c.cid;
    }

    public synchronized ConversationModel getById(String cid, Link link) {
        Conv c = conv(cid, link.openId, false);
        member(c, link.openId, false);
        return model(c, link.openId);
    }

    /** The member's conversations, latest first; startTimestamp (when above 0) ends the list. */
    public synchronized List<ConversationModel> listConversations(Long startTimestamp, Integer count, Link link) {
        return list(link.openId, startTimestamp, count, false);
    }

    public synchronized List<ConversationModel> listGroup(Long startId, Integer count, Link link) {
        return list(link.openId, startId, count, true);
    }

    /** The members, from offset (what the client sends as "types") on. */
    public synchronized List<MemberRoleModel> listMembers(String cid, Integer offset, Integer count, Link link) {
        Conv c = conv(cid, link.openId, false);
        member(c, link.openId, false);
        List<MemberRoleModel> list = new ArrayList<MemberRoleModel>();
        List<Long> ids = c.active();
        for (Long id : ids.subList(Math.min(offset == null ? 0 : offset, ids.size()), ids.size())) {
            if (list.size() < count) {
                MemberRoleModel m = new MemberRoleModel();
                m.openIdEx = openIdEx(id);
                m.role = c.members.get(id).role;
                list.add(m);
            }
        }
        return list;
    }

    public synchronized List<Long> addMembers(String cid, List<Long> openIds, SendMessageModel message, Link link) {
        Conv c = group(cid, link.openId);
        List<Long> added = new ArrayList<Long>();
        for (Long id : openIds) {
            Member m = c.members.get(id);
            if ((m == null || m.status != ConversationStatus.NORMAL) && server.users.byImOpenId(id) != null) {
                c.members.put(id, new Member(RoleType.MEMBER));
                added.add(id);
            }
        }
        post(c, link.openId, message);
        changed(c, link);
        return added;
    }

    /** Only the group's master removes members; they are told they were kicked. */
    public synchronized List<Long> removeMembers(String cid, List<Long> openIds, Boolean keepHistory,
                                                 SendMessageModel message, Link link) {
        Conv c = group(cid, link.openId);
        if (c.members.get(link.openId).role != RoleType.MASTER.typeValue()) {
            throw new RpcError("403", "FORBIDDEN_ERR: only the master removes members");
        }
        post(c, link.openId, message);
        List<Long> removed = new ArrayList<Long>();
        for (Long id : openIds) {
            Member m = c.members.get(id);
            if (m != null && m.status == ConversationStatus.NORMAL && id != link.openId.longValue()) {
                m.status = ConversationStatus.KICKOUT;
                removed.add(id);
                ConversationNotificationModel n = notification(c, id);
                n.isKicked = true;
                server.push(id, "convex", n);
            }
        }
        changed(c, link);
        return removed;
    }

    public synchronized void quit(String cid, Boolean keepHistory, SendMessageModel message, Link link) {
        Conv c = group(cid, link.openId);
        post(c, link.openId, message);
        c.members.get(link.openId).status = ConversationStatus.QUIT;
        ConversationNotificationModel n = notification(c, link.openId);
        n.isQuit = true;
        server.push(link.openId, "convex", n, link);
        changed(c, link);
    }

    public synchronized void updateTitle(String cid, String title, SendMessageModel message, Link link) {
        Conv c = group(cid, link.openId);
        c.title = title;
        post(c, link.openId, message);
        changed(c, link);
    }

    public synchronized void updateIcon(String cid, String icon, SendMessageModel message, Link link) {
        Conv c = group(cid, link.openId);
        c.icon = icon;
        post(c, link.openId, message);
        changed(c, link);
    }

    public synchronized void updateTag(String cid, Long tag, Link link) {
        Conv c = conv(cid, link.openId, false);
        member(c, link.openId, true);
        c.tag = tag == null ? 0 : tag;
        changed(c, link);
    }

    public synchronized void updateExtension(String cid, Map<String, String> extension, Link link) {
        Conv c = conv(cid, link.openId, false);
        member(c, link.openId, true);
        c.extension = extension;
        changed(c, link);
    }

    public synchronized void updateNotificationOff(String cid, Integer off, Link link) {
        member(conv(cid, link.openId, false), link.openId, false).notificationOff = off == null ? 0 : off;
    }

    /** The time the conversation went on top, 0 for off. */
    public synchronized Long setTop(String cid, Boolean top, Link link) {
        Member m = member(conv(cid, link.openId, false), link.openId, false);
        m.top = top != null && top ? now() : 0;
        ConversationPrivateModel p = new ConversationPrivateModel();
        p.conversationId = cid;
        p.sort = m.top;
        server.push(link.openId, "conp", p, link);
        return m.top;
    }

    /** Off the member's list until its next message. */
    public synchronized void hide(String cid, Link link) {
        member(conv(cid, link.openId, false), link.openId, false).hidden = true;
        ConversationPrivateModel p = new ConversationPrivateModel();
        p.conversationId = cid;
        p.hide = true;
        server.push(link.openId, "conp", p, link);
    }

    public synchronized void hides(List<String> cids, Link link) {
        for (String cid : cids) {
            hide(cid, link);
        }
    }

    // IDLMessage

    /** Older than startTimestamp (the count newest of them) or, isAsc, newer; in time order. */
    public synchronized List<MessageModel> listMessages(String cid, Boolean isAsc, Long startTimestamp, Integer count, Link link) {
        Conv c = conv(cid, link.openId, false);
        member(c, link.openId, false);
        List<Msg> found = new ArrayList<Msg>();
        for (Msg msg : c.messages) {
            boolean after = msg.createdAt > startTimestamp;
            if (!msg.removedFor.contains(link.openId) && (isAsc ? after : msg.createdAt < startTimestamp)) {
                found.add(msg);
            }
        }
        int n = Math.min(count, found.size());
        List<MessageModel> list = new ArrayList<MessageModel>();
        for (Msg msg : isAsc ? found.subList(0, n) : found.subList(found.size() - n, found.size())) {
            list.add(model(msg, link.openId));
        }
        return list;
    }

    public synchronized MessageModel getMessageById(Long mid, Link link) {
        return model(visible(mid, link.openId), link.openId);
    }

    /** Removes the message for the caller. */
    public synchronized void remove(Long mid, Link link) {
        visible(mid, link.openId).removedFor.add(link.openId);
    }

    public synchronized void removes(List<Long> mids, Link link) {
        for (Long mid : mids) {
            remove(mid, link);
        }
    }

    public synchronized List<UnReadMemberModel> listUnreadMembers(Long mid, Link link) {
        Msg msg = visible(mid, link.openId);
        List<UnReadMemberModel> list = new ArrayList<UnReadMemberModel>();
        for (Long id : msg.receivers) {
            if (!msg.readers.contains(id)) {
                UnReadMemberModel m = new UnReadMemberModel();
                m.openIdEx = openIdEx(id);
                m.status = ReadStatus.UNREAD.typeValue();
                list.add(m);
            }
        }
        return list;
    }

    /** The read and delivery (reachStatus 2) state of each receiver, or of those of openIds. */
    public synchronized List<MemberMessageStatusModel> listMemberStatusByMessageId(List<Long> openIds, Long mid, Link link) {
        Msg msg = visible(mid, link.openId);
        List<MemberMessageStatusModel> list = new ArrayList<MemberMessageStatusModel>();
        for (Long id : msg.receivers) {
            if (openIds == null || openIds.contains(id)) {
                MemberMessageStatusModel m = new MemberMessageStatusModel();
                m.openIdEx = openIdEx(id);
                boolean read = msg.readers.contains(id);
                m.status = (read ? ReadStatus.READ : ReadStatus.UNREAD).typeValue();
                m.reachStatus = read || msg.delivered.contains(id) ? 2 : 1;
                list.add(m);
            }
        }
        return list;
    }

    /** Each member's own tag of the message, pushed (/s/msgTag) to that member's other links. */
    public synchronized void updateMemberTag(List<Long> openIds, Long mid, Long tag, Link link) {
        Msg msg = visible(mid, link.openId);
        for (Long id : openIds) {
            member(msg.conv, id, false);
            msg.tags.put(id, tag);
            MessageTagNoticeModel notice = new MessageTagNoticeModel();
            notice.conversationId = msg.conv.cid;
            notice.messageId = mid;
            notice.memberTag = tag;
            server.push(id, "msgTag", notice, link);
        }
    }

    // IDLMessageStatus

    public synchronized void updateToRead(List<Long> mids, Link link) {
        MessageReadStatusListModel read = new MessageReadStatusListModel();
        read.readStatusList = new ArrayList<DeliveryMessageReadStatusModel>();
        for (Long mid : mids) {
            Msg msg = visible(mid, link.openId);
            if (msg.receivers.contains(link.openId) && msg.readers.add(link.openId)) {
                DeliveryMessageReadStatusModel r = new DeliveryMessageReadStatusModel();
                r.conversationId = msg.conv.cid;
                r.messageId = mid;
                read.readStatusList.add(r);
                DeliveryMessageStatusModel status = new DeliveryMessageStatusModel();
                status.conversationId = msg.conv.cid;
                status.messageId = mid;
                status.unReadCount = senderStatus(msg).unReadCount;
                status.totalCount = senderStatus(msg).totalCount;
                server.push(msg.sender, "msgstatus", status);
            }
        }
        if (!read.readStatusList.isEmpty()) {
            server.push(link.openId, "readstatus", read, link);
        }
    }

    /** Pushes the messages the link's user missed (/s/reconn). */
    synchronized void online(Link link) {
        final long user = link.openId;
        final Set<Long> missed = undelivered.remove(user);
        if (missed == null || missed.isEmpty()) {
            return;
        }
        ReconnectMessageModel reconnect = new ReconnectMessageModel();
        reconnect.messageList = new ArrayList<MessageModel>();
        for (Long mid : missed) {
            reconnect.messageList.add(model(messages.get(mid), user));
        }
        server.push(link, "reconn", reconnect).whenComplete((status, e) -> {
            for (Long mid : missed) {
                taken(messages.get(mid), user, status != null && status == 200);
            }
        });
    }

    /** The user's client took (or did not take) the message's push. */
    private synchronized void taken(Msg msg, long user, boolean ok) {
        if (ok) {
            msg.delivered.add(user);
        } else {
            Set<Long> mids = undelivered.get(user);
            if (mids == null) {
                mids = new LinkedHashSet<Long>();
                undelivered.put(user, mids);
            }
            mids.add(msg.mid);
        }
    }

    /** Stores a message (none for a null model) and pushes it to the other members. */
    private Msg post(Conv c, long sender, SendMessageModel message) {
        if (message == null) {
            return null;
        }
        member(c, sender, true);
        final Msg msg = new Msg();
        msg.mid = ++lastMid;
        msg.createdAt = now();
        msg.sender = sender;
        msg.conv = c;
        msg.sent = message;
        message.conversationId = c.cid;
        c.messages.add(msg);
        messages.put(msg.mid, msg);
        for (Map.Entry<Long, Member> e : c.members.entrySet()) {
            e.getValue().hidden = false;
        }
        for (final Long id : c.active()) {
            if (id != sender) {
                msg.receivers.add(id);
                server.push(id, "msg", model(msg, id).baseMessage).whenComplete((n, e) -> taken(msg, id, n != null && n > 0));
            }
        }
        return msg;
    }

    /** Pushes the conversation as it is now to its members (but on the caller's link). */
    private void changed(Conv c, Link link) {
        for (Long id : c.active()) {
            server.push(id, "convex", notification(c, id), link);
        }
    }

    private List<ConversationModel> list(long user, Long start, Integer count, boolean groupsOnly) {
        List<ConversationModel> list = new ArrayList<ConversationModel>();
        for (Conv c : convs.values()) {
            Member m = c.members.get(user);
            ConversationModel model = m == null || m.hidden || m.status == ConversationStatus.QUIT ? null : model(c, user);
            if (model != null && (!groupsOnly || c.type == 2) && (start == null || start <= 0 || activity(model) < start)) {
                list.add(model);
            }
        }
        Collections.sort(list, new Comparator<ConversationModel>() {
            @Override
            public int compare(ConversationModel a, ConversationModel b) {
                int top = Long.compare(b.baseConversation.sort, a.baseConversation.sort);
                return top != 0 ? top : Long.compare(activity(b), activity(a));
            }
        });
        return list.subList(0, Math.min(count, list.size()));
    }

    private static long activity(ConversationModel model) {
        return model.lastMessage != null ? model.lastMessage.baseMessage.createdAt : model.baseConversation.createAt;
    }

    /** The conversation; a single chat of the user comes to be when create is set. */
    private Conv conv(String cid, long user, boolean create) {
        Conv c = cid == null ? null : convs.get(cid);
        String[] ids = cid == null ? new String[0] : cid.split(":");
        if (c == null && create && ids.length == 2 && ids[0].matches("\\d+") && ids[1].matches("\\d+")) {
            long a = Long.parseLong(ids[0]);
            long b = Long.parseLong(ids[1]);
            if (a < b && (a == user || b == user) && server.users.byImOpenId(a) != null
                    && server.users.byImOpenId(b) != null) {
                c = new Conv();
                c.cid = cid;
                c.type = 1;
                c.createdAt = now();
                c.members.put(a, new Member(RoleType.MEMBER));
                c.members.put(b, new Member(RoleType.MEMBER));
                convs.put(cid, c);
            }
        }
        if (c == null) {
            throw new RpcError("404", "NOT_FOUND_ERR: no conversation " + cid);
        }
        return c;
    }

    private Conv group(String cid, long user) {
        Conv c = conv(cid, user, false);
        member(c, user, true);
        if (c.type != 2) {
            throw new RpcError("400", "BAD_REQUEST_ERR: not a group " + cid);
        }
        return c;
    }

    /** The user's membership; active: a member now, else also one who quit or was kicked. */
    private static Member member(Conv c, long user, boolean active) {
        Member m = c.members.get(user);
        if (m == null || (active && m.status != ConversationStatus.NORMAL)) {
            throw new RpcError("403", "FORBIDDEN_ERR: " + user + " is not a member of " + c.cid);
        }
        return m;
    }

    private Msg visible(Long mid, long user) {
        Msg msg = mid == null ? null : messages.get(mid);
        if (msg == null || msg.removedFor.contains(user)) {
            throw new RpcError("404", "NOT_FOUND_ERR: no message " + mid);
        }
        member(msg.conv, user, false);
        return msg;
    }

    private long now() {
        lastTime = Math.max(System.currentTimeMillis(), lastTime + 1);
        return lastTime;
    }

    private OpenIdExModel openIdEx(long id) {
        OpenIdExModel m = new OpenIdExModel();
        m.openId = id;
        m.tag = server.profiles.version(id);
        return m;
    }

    private static SenderMessageStatusModel senderStatus(Msg msg) {
        SenderMessageStatusModel s = new SenderMessageStatusModel();
        s.totalCount = msg.receivers.size() + 1;
        s.unReadCount = msg.receivers.size() - msg.readers.size();
        return s;
    }

    /** The message as the viewer sees it. */
    private MessageModel model(Msg msg, long viewer) {
        BaseMessageModel b = new BaseMessageModel();
        b.messageId = msg.mid;
        b.createdAt = msg.createdAt;
        b.conversationId = msg.conv.cid;
        b.openIdEx = openIdEx(msg.sender);
        b.uuid = msg.sent.uuid;
        b.type = msg.sent.type;
        b.creatorType = msg.sent.creatorType;
        b.contentType = msg.sent.contentType;
        b.content = msg.sent.content;
        b.atOpenIds = msg.sent.atOpenIds;
        b.tag = msg.sent.tag;
        b.extension = msg.sent.extension;
        b.memberTag = msg.tags.get(viewer);
        MessageModel m = new MessageModel();
        m.baseMessage = b;
        if (viewer == msg.sender) {
            m.senderMessageStatus = senderStatus(msg);
        } else {
            m.receiverMessageStatus = new ReceiverMessageStatusModel();
            m.receiverMessageStatus.readStatus = (msg.readers.contains(viewer) ? ReadStatus.READ : ReadStatus.UNREAD).typeValue();
        }
        return m;
    }

    /** The conversation as the member viewer sees it. */
    private ConversationModel model(Conv c, long viewer) {
        Member m = c.members.get(viewer);
        BaseConversationModel b = new BaseConversationModel();
        b.conversationId = c.cid;
        b.type = c.type;
        b.memberCount = c.active().size();
        b.title = c.title;
        b.icon = c.icon;
        if (c.type == 1) {
            for (Long id : c.members.keySet()) {
                if (id != viewer) {
                    b.title = b.icon = String.valueOf(id);
                }
            }
        }
        b.extension = c.extension;
        b.createAt = c.createdAt;
        b.notificationOff = m.notificationOff;
        b.tag = c.tag;
        b.sort = m.top;
        ConversationModel model = new ConversationModel();
        model.baseConversation = b;
        int unread = 0;
        for (Msg msg : c.messages) {
            if (!msg.removedFor.contains(viewer)) {
                model.lastMessage = model(msg, viewer);
                unread += msg.receivers.contains(viewer) && !msg.readers.contains(viewer) ? 1 : 0;
            }
        }
        model.unreadCount = unread;
        model.status = (m.hidden ? ConversationStatus.HIDE : m.status).typeValue();
        return model;
    }

    /** The conversation's change as the member viewer sees it. */
    private ConversationNotificationModel notification(Conv c, long viewer) {
        BaseConversationModel b = model(c, viewer).baseConversation;
        ConversationNotificationModel n = new ConversationNotificationModel();
        n.conversationId = c.cid;
        n.title = b.title;
        n.icon = b.icon;
        n.memberCount = b.memberCount;
        n.tag = b.tag;
        n.extension = b.extension;
        return n;
    }
}
