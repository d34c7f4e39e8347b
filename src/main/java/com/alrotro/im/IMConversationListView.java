/*
 * Ties the IM engine's conversation, message and change listeners and a kick-out broadcast to a
 * ListView adapter. Login results, list loads, unread totals and nicknames come back through
 * engine callbacks and are posted to a main-looper handler before they touch the adapter or the
 * listener. listen and close pair up through mlistening, and only close and signOut unregister
 * anything. signIn must succeed before fresh loads rows. mcountedUpTo is shared by the list load,
 * the conversation listener and the message listener, so a message already in a chat's unread
 * count is not added again.
 */
package com.alrotro.im;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.ContextMenu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.wukong.Callback;
import com.alibaba.wukong.auth.AuthInfo;
import com.alibaba.wukong.auth.AuthService;
import com.alibaba.wukong.auth.LoginParam;
import com.alibaba.wukong.im.Conversation;
import com.alibaba.wukong.im.ConversationChangeListener;
import com.alibaba.wukong.im.ConversationListener;
import com.alibaba.wukong.im.ConversationService;
import com.alibaba.wukong.im.IMEngine;
import com.alibaba.wukong.im.Message;
import com.alibaba.wukong.im.MessageContent;
import com.alibaba.wukong.im.MessageListener;
import com.alibaba.wukong.im.MessageService;
import com.alibaba.wukong.im.User;
import com.alibaba.wukong.im.UserService;
import com.alrotro.R;
import com.alrotro.common_utils.ConfigureService;
import com.alrotro.common_utils.GlobalConfigure;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/**
 * The message page of the main screen. signIn logs in to IM with the account the forum site handed
 * out at login, then lists the conversations (the other user, the latest message, the unread
 * count) and follows their changes; a row opens the chat (request 123), its context menu deletes
 * it (group 99, item 0, handled by the activity). Another user's message that arrives while it
 * follows them adds one to its chat's unread count. The listener hears of the login, of unread
 * messages and of a kick-out.
 */
public class IMConversationListView extends LinearLayout {
	/**
	 * Request code the row click passes to startActivityForResult for ChatActivity.
	 */
	public static final int CHAT_REQUEST = 123;

	public ConversationAdapter madapter;
	private Context mcontext;
	private IMConversationListListener mlistener;
	/**
	 * Main-looper handler that moves login, list, unread-total and nickname callbacks onto the UI
	 * thread.
	 */
	private Handler mhandler = new Handler(Looper.getMainLooper());
	/**
	 * Nicknames by open id; while a lookup is pending the id maps to its own digits, which also
	 * stops a second lookup for it.
	 */
	private HashMap<Long, String> mnames = new HashMap<Long, String>();
	/**
	 * True between listen and close, so neither registers nor removes the listeners twice.
	 */
	private boolean mlistening = false;
	/**
	 * Of each chat the page has heard of: the time of the latest message that its unread count
	 * held when it came (listed, added or with a message), 0 when it came with none unread.
	 */
	private HashMap<String, Long> mcountedUpTo = new HashMap<String, Long>();

	/**
	 * The rows are dropped and the listener hears there is nothing unread before it hears of the
	 * kick-out.
	 */
	private BroadcastReceiver mkickoutReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			madapter.clear();
			if (mlistener != null) {
				mlistener.hasNoneMessage();
				mlistener.kickout();
			}
		}
	};

	private ConversationListener mconversationListener = new ConversationListener() {
		@Override
		public void onAdded(List<Conversation> conversations) {
			// Each added chat records its time first, so messages its unread count already holds
			// are not added again by the message listener.
			for (Conversation c : conversations) {
				counted(c);
			}
			madapter.setItems(conversations);
			freshUnread();
		}

		@Override
		public void onRemoved(List<Conversation> conversations) {
			// A removed chat is forgotten, so if it comes back it is recorded afresh from its own
			// unread count.
			for (Conversation c : conversations) {
				mcountedUpTo.remove(c.conversationId());
			}
			madapter.removeItems(conversations);
			freshUnread();
		}
	};

	private MessageListener mmessageListener = new MessageListener() {
		@Override
		public void onAdded(List<Message> messages) {
			for (Message m : messages) {
				Conversation c = m.conversation();
				// A chat first heard of through a message is recorded from its current state
				// before that message is compared.
				if (!mcountedUpTo.containsKey(c.conversationId())) {
					counted(c);
				}
				// Only messages newer than the recorded time add to the count; e.g. with 1000
				// recorded, a message created at 1000 is already counted and one at 1001 adds 1. A
				// chat recorded with 0 counts each unread message.
				if (!m.iHaveRead() && m.createdAt() > mcountedUpTo.get(c.conversationId())) {
					c.addUnreadCount(1);
				}
			}
		}

		@Override
		public void onChanged(List<Message> messages) {
		}

		@Override
		public void onRemoved(List<Message> messages) {
		}
	};

	private ConversationChangeListener mchangeListener = new ConversationChangeListener() {
		// Only an unread change asks for a new total; the other handled changes just redraw their
		// rows.
		@Override
		public void onUnreadCountChanged(List<Conversation> cvs) {
			changed(cvs);
			freshUnread();
		}

		@Override
		public void onLatestMessageChanged(List<Conversation> cvs) {
			changed(cvs);
		}

		@Override
		public void onStatusChanged(List<Conversation> cvs) {
			changed(cvs);
		}

		// This and the other empty callbacks change nothing a row shows (name, latest text, unread
		// count), so nothing is redrawn.
		@Override
		public void onAtMeStatusChanged(List<Conversation> cvs) {
		}

		@Override
		public void onDraftChanged(List<Conversation> cvs) {
		}

		@Override
		public void onIconChanged(List<Conversation> cvs) {
		}

		@Override
		public void onTitleChanged(List<Conversation> cvs) {
			changed(cvs);
		}

		@Override
		public void onMemberCountChanged(List<Conversation> cvs) {
		}

		@Override
		public void onTopChanged(List<Conversation> cvs) {
			changed(cvs);
		}

		@Override
		public void onNotificationChanged(List<Conversation> cvs) {
		}

		@Override
		public void onExtensionChanged(List<Conversation> cvs) {
		}

		@Override
		public void onDescriptionChanged(List<Conversation> cvs) {
		}

		@Override
		public void onTagChanged(List<Conversation> cvs) {
		}
	};

	public IMConversationListView(Context context) {
		super(context);
		mcontext = context;
		ListView list = new ListView(context);
		addView(list, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		madapter = new ConversationAdapter();
		list.setAdapter(madapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The chat gets the conversation and the shown name; the cast below needs the view
				// to be built with an Activity context, or the click throws ClassCastException.
				Conversation c = madapter.getItem(position);
				Intent intent = new Intent(mcontext, ChatActivity.class);
				intent.putExtra("conversation", c);
				intent.putExtra("nickName", nameOf(c));
				((Activity) mcontext).startActivityForResult(intent, CHAT_REQUEST);
			}
		});
		list.setOnCreateContextMenuListener(new OnCreateContextMenuListener() {
			@Override
			public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
				menu.add(99, 0, 0, R.string.delete);
			}
		});
	}

	public void setListener(IMConversationListListener listener) {
		mlistener = listener;
	}

	/**
	 * Logs in with the stored IM account, then loads the list. A missing account is reported as a
	 * failed login.
	 */
	public void signIn() {
		// The account is read from the stored configuration on each call, so a later signIn picks
		// up a changed account.
		ConfigureService cs = GlobalConfigure.getInstance().getConfigureService();
		LoginParam param = new LoginParam();
		param.domain = cs.getIMDomain();
		param.appKey = cs.getIMAppKey();
		param.secretToken = cs.getIMSecretToken();
		param.nickname = cs.getLoginUser();
		try {
			// A null or non-numeric open id throws NumberFormatException and ends here with the
			// not-logged-in message, without calling the IM login.
			param.openId = Long.parseLong(cs.getIMOpenId());
		} catch (NumberFormatException e) {
			loginResult(false, mcontext.getString(R.string.unlogin_message));
			return;
		}
		// Either outcome goes through loginResult, which posts it to the main thread.
		AuthService.getInstance().login(param, new Callback<AuthInfo>() {
			@Override
			public void onSuccess(AuthInfo info) {
				loginResult(true, null);
			}

			@Override
			public void onException(String code, String reason) {
				loginResult(false, reason);
			}

			@Override
			public void onProgress(AuthInfo data, int progress) {
			}
		});
	}

	private void loginResult(final boolean ok, final String reason) {
		mhandler.post(new Runnable() {
			@Override
			public void run() {
				// On success the listeners are registered before the list loads, so changes made
				// during the load are heard; the listener is told after both have started.
				if (ok) {
					listen();
					fresh();
				}
				if (mlistener != null) {
					mlistener.loginResult(ok, reason);
				}
			}
		});
	}

	/** Logs out of IM and empties the list. */
	public void signOut() {
		// The listeners are removed before the logout and the clearing, so later engine events no
		// longer reach the adapter.
		close();
		AuthService.getInstance().logout();
		madapter.clear();
		if (mlistener != null) {
			mlistener.hasNoneMessage();
		}
	}

	/** Loads the list and the unread count again. */
	public void fresh() {
		// Without a login nothing is loaded and the listener is not told.
		if (!AuthService.getInstance().isLogin()) {
			return;
		}
		// A failed load is ignored and the old rows stay.
		IMEngine.getIMService(ConversationService.class).listConversations(new Callback<List<Conversation>>() {
			@Override
			public void onSuccess(final List<Conversation> result) {
				mhandler.post(new Runnable() {
					@Override
					public void run() {
						// Each listed chat's recorded time is reset from its current unread count
						// before the rows are replaced.
						for (Conversation c : result) {
							counted(c);
						}
						madapter.replace(result);
						freshUnread();
					}
				});
			}

			@Override
			public void onException(String code, String reason) {
			}

			@Override
			public void onProgress(List<Conversation> data, int progress) {
			}
		}, 0, Integer.MAX_VALUE);
	}

	/** Stops following the IM changes and the kick-out. */
	public void close() {
		// A second call, or one before listen, does nothing.
		if (mlistening) {
			ConversationService service = IMEngine.getIMService(ConversationService.class);
			service.removeConversationListener(mconversationListener);
			service.removeConversationChangeListener(mchangeListener);
			IMEngine.getIMService(MessageService.class).removeMessageListener(mmessageListener);
			LocalBroadcastManager.getInstance(mcontext).unregisterReceiver(mkickoutReceiver);
			mlistening = false;
		}
	}

	/** The chat opened for a row has ended: its conversation (extra ConversationID) is read again. */
	public void result(int resultCode, Intent data) {
		// No request is made unless the chat ended with RESULT_OK and named its conversation.
		if (resultCode != Activity.RESULT_OK || data == null || data.getStringExtra("ConversationID") == null) {
			return;
		}
		IMEngine.getIMService(ConversationService.class).getConversation(new Callback<Conversation>() {
			@Override
			public void onSuccess(Conversation c) {
				// A null conversation leaves the rows as they are but the unread total is still
				// refreshed.
				if (c != null) {
					madapter.updateItems(Collections.singletonList(c));
				}
				freshUnread();
			}

			@Override
			public void onException(String code, String reason) {
			}

			@Override
			public void onProgress(Conversation data, int progress) {
			}
		}, data.getStringExtra("ConversationID"));
	}

	/**
	 * Registers the three IM listeners and the kick-out receiver together, the same set close
	 * removes.
	 */
	private void listen() {
		if (!mlistening) {
			ConversationService service = IMEngine.getIMService(ConversationService.class);
			service.addConversationListener(mconversationListener);
			service.addConversationChangeListener(mchangeListener);
			IMEngine.getIMService(MessageService.class).addMessageListener(mmessageListener);
			LocalBroadcastManager.getInstance(mcontext).registerReceiver(mkickoutReceiver,
					new IntentFilter("com.alibaba.wukong.auth.KICKOUT"));
			mlistening = true;
		}
	}

	private void counted(Conversation c) {
		Message latest = c.latestMessage();
		// E.g. a chat with 3 unread whose latest message was created at 5000 records 5000; with 0
		// unread, or no latest message, it records 0.
		mcountedUpTo.put(c.conversationId(), latest != null && c.unreadMessageCount() > 0 ? latest.createdAt() : 0L);
	}

	private void changed(List<Conversation> cvs) {
		madapter.updateItems(cvs);
	}

	/**
	 * The total comes from the engine, not from the adapter's rows; a failure leaves the
	 * listener's last state.
	 */
	private void freshUnread() {
		IMEngine.getIMService(ConversationService.class).getTotalUnreadCount(new Callback<Integer>() {
			@Override
			public void onSuccess(final Integer count) {
				mhandler.post(new Runnable() {
					@Override
					public void run() {
						if (mlistener == null) {
							return;
						}
						// A null or zero total tells the listener there is nothing new.
						if (count != null && count > 0) {
							mlistener.hasNewMessage();
						} else {
							mlistener.hasNoneMessage();
						}
					}
				});
			}

			@Override
			public void onException(String code, String reason) {
			}

			@Override
			public void onProgress(Integer data, int progress) {
			}
		}, false);
	}

	/** The other user's nickname once known, else the conversation's title or the other's id. */
	private String nameOf(Conversation c) {
		// An open id of 0 means there is no other user id, and the title is used.
		long other = c.getOtherOpenId();
		String name = mnames.get(other);
		if (name != null) {
			return name;
		}
		if (other != 0) {
			// The digits are stored first so later binds reuse them and one lookup is sent per id;
			// they stay the name if the lookup fails or brings an empty nickname.
			mnames.put(other, String.valueOf(other));
			IMEngine.getIMService(UserService.class).getUser(new Callback<User>() {
				@Override
				public void onSuccess(final User user) {
					mhandler.post(new Runnable() {
						@Override
						public void run() {
							// A found nickname replaces the digits and every row is redrawn.
							if (user.nickname() != null && !user.nickname().isEmpty()) {
								mnames.put(user.openId(), user.nickname());
								madapter.notifyDataSetChanged();
							}
						}
					});
				}

				@Override
				public void onException(String code, String reason) {
				}

				@Override
				public void onProgress(User data, int progress) {
				}
			}, other);
			return String.valueOf(other);
		}
		// An untitled conversation shows an empty name.
		return c.title() == null ? "" : c.title();
	}

	private String textOf(Message m) {
		// No message or no content gives an empty line; images and voice get a fixed label, and
		// unknown content the unsupported label.
		if (m == null || m.messageContent() == null) {
			return "";
		}
		MessageContent content = m.messageContent();
		if (content instanceof MessageContent.TextContent) {
			return ((MessageContent.TextContent) content).text();
		} else if (content instanceof MessageContent.ImageContent) {
			return mcontext.getString(R.string.image_message);
		} else if (content instanceof MessageContent.AudioContent) {
			return mcontext.getString(R.string.voice_message);
		}
		return mcontext.getString(R.string.chat_unsupport_message);
	}

	public class ConversationAdapter extends ListAdapter<Conversation> {
		private class ConversationHolder extends ViewHolder {
			TextView name;
			TextView message;
			TextView unread;
		}

		public ConversationAdapter() {
			super(mcontext, R.layout.im_conversation_item);
		}

		/** Keeps exactly these conversations. */
		void replace(List<Conversation> conversations) {
			// Rows missing from the new list are removed first, then the list is set; contains
			// compares with Conversation's equals.
			ArrayList<Conversation> gone = new ArrayList<Conversation>();
			for (int i = 0; i < getCount(); i++) {
				if (!conversations.contains(getItem(i))) {
					gone.add(getItem(i));
				}
			}
			removeItems(gone);
			setItems(conversations);
		}

		void clear() {
			// The rows are collected before any is removed, so the removal does not shift the
			// indexes being read.
			ArrayList<Conversation> all = new ArrayList<Conversation>();
			for (int i = 0; i < getCount(); i++) {
				all.add(getItem(i));
			}
			removeItems(all);
		}

		@Override
		public ViewHolder onCreateViewHolder(View convertView) {
			// A recycled row view keeps its holder in the tag, so its child views are found once.
			ConversationHolder holder = (ConversationHolder) convertView.getTag();
			if (holder == null) {
				holder = new ConversationHolder();
				holder.name = (TextView) convertView.findViewById(R.id.name_textView);
				holder.message = (TextView) convertView.findViewById(R.id.message_textView);
				holder.unread = (TextView) convertView.findViewById(R.id.unread_textView);
				convertView.setTag(holder);
			}
			return holder;
		}

		@Override
		public void onBindViewHolder(ViewHolder holder, Conversation item, Conversation previous) {
			ConversationHolder h = (ConversationHolder) holder;
			h.name.setText(nameOf(item));
			h.message.setText(textOf(item.latestMessage()));
			int unread = item.unreadMessageCount();
			h.unread.setText(String.valueOf(unread));
			// The badge is hidden at zero, e.g. 0 hides it and 4 shows "4".
			h.unread.setVisibility(unread > 0 ? View.VISIBLE : View.GONE);
		}
	}
}
