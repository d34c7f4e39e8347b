/*
 * Chat screen for the one conversation passed in through the launching intent. It loads and sorts
 * the conversation's history into a list, sends text, picture and recorded voice messages, and
 * keeps the list in step with message events from the IM message service. onCreate fetches the
 * services, builds the views and reads the conversation in handleIntent, then registers the
 * kick-out receiver and the message listener. onCreateOptionsMenu later fills in the title and the
 * other side's nickname and portrait, so it relies on mConversation already being set. Every
 * outgoing message goes through send, and the inner adapter draws each message by sender, type and
 * status.
 */
package com.alrotro.im;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.URLUtil;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.alrotro.R;
import com.alrotro.common_ui.PictureViewActivity;
import com.alrotro.common_ui.SelectPictureActivity;
import com.alrotro.common_utils.CacheService;
import com.alrotro.common_utils.ConfigureService;
import com.alrotro.common_utils.GlobalConfigure;
import com.alrotro.user_private.UserInfo;
import com.alibaba.doraemon.Doraemon;
import com.alibaba.doraemon.audio.AudioMagician;
import com.alibaba.doraemon.audio.OnRecordListener;
import com.alibaba.doraemon.image.ImageMagician;
import com.alibaba.wukong.Callback;
import com.alibaba.wukong.im.Conversation;
import com.alibaba.wukong.im.IMEngine;
import com.alibaba.wukong.im.Message;
import com.alibaba.wukong.im.MessageBuilder;
import com.alibaba.wukong.im.MessageContent;
import com.alibaba.wukong.im.MessageListener;
import com.alibaba.wukong.im.MessageService;
import com.alibaba.wukong.im.User;
import com.alibaba.wukong.im.UserService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class ChatActivity extends ActionBarActivity implements View.OnClickListener {

    private static final String TAG = ChatActivity.class.getSimpleName();
    private static final int SELECT_PICTURE_REQUEST = 1;
    /**
     * Width and height passed to the image cache when loading the other side's avatar.
     */
    private static final int PORTRAIT_SIZE = 96;
    private Conversation mConversation;
    private ListView mListView;
    private MessageListAdapter mListAdapter;  //消息列表适配器
    private Button mSendBtn;   //发送消息按钮
    private ImageButton mSendImgBtn;
    private EditText mEditTextContent;   //会话内容输入控件
    private ImageView mChatModeImgBtn;  // 会话模式按钮
    private TextView mtitleTV;           // 活动标题控件
    /**
     * Starts from the "nickName" intent extra, or blank when that is missing. When the user lookup
     * succeeds it is replaced by the user's nickname, or by the other open id when that nickname
     * is empty.
     */
    private String motherNickname;   // 对话方的昵称
    /**
     * Stays null until the cache returns the avatar; while it is null the adapter falls back to
     * the default img_login image.
     */
    private Drawable motherPortrait;  // 对话方头像
    private ConfigureService mcs;  // 配置服务
    /**
     * Own avatar, decoded once in onCreate by loadPortrait; null also falls back to img_login.
     */
    private Bitmap mhostPortrait;
    private LocalBroadcastManager mLocalBroadcastManager;
    private TextView mRcdBtn;
    /**
     * True while voice mode is on, when the record button replaces the text box; onTouchEvent
     * records only in this mode.
     */
    private boolean btn_voice = false;
    private MessageService mms;
    private UserService mus;
    private MessageBuilder mMessageBuilder;
    AudioMagician mAudioMagician;
    ImageMagician mImageMagician;
    private MyMessageListener mmListener;
    /**
     * Local file path of the last image or audio message handed to send; send copies it into a
     * final local before the asynchronous callback runs.
     */
    private String mLocalUrl;

    /**
     * 登录在其他设备
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Only the kick-out action is acted on, and registerReceiver adds just this action to
            // the filter.
            if ("com.alibaba.wukong.auth.KICKOUT".equals(action)) {
                handleKickOutEvent();
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.chatting_page);
        // Keeps the soft keyboard hidden on opening, even when a restored draft fills the input
        // box.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        // Services are fetched first because loadPortrait reads mcs and registerReceiver adds the
        // listener to mms.
        mMessageBuilder = IMEngine.getIMService(MessageBuilder.class);
        mAudioMagician =(AudioMagician)Doraemon.getArtifact("AUDIO");
        mImageMagician =(ImageMagician)Doraemon.getArtifact("IMAGE");
        mus = IMEngine.getIMService(UserService.class);
        mms = IMEngine.getIMService(MessageService.class);
        mcs = GlobalConfigure.getInstance().getConfigureService();
        mhostPortrait = loadPortrait();
        // initView must run before handleIntent: the draft restore writes into mEditTextContent
        // and the history callback fills mListAdapter.
        initView();
        handleIntent();
        // 注册kickout广播消息
        registerReceiver();
        Toolbar actionbar = (Toolbar) findViewById(R.id.actionBar);
        // The toolbar becomes the support action bar here, which onCreateOptionsMenu then fetches
        // with getSupportActionBar.
        setSupportActionBar(actionbar);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        final ActionBar bar = getSupportActionBar();
        bar.setHomeButtonEnabled(false);
        // Replaces the default title with the common_menu layout, stretched to fill the bar; that
        // layout holds the title text and the back arrow.
        bar.setDisplayShowCustomEnabled(true);
        View customMenu = LayoutInflater.from(this).inflate(R.layout.common_menu, null);
        ActionBar.LayoutParams lp = new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT);
        bar.setCustomView(customMenu, lp);
        mtitleTV = (TextView) customMenu.findViewById(R.id.title_textView);

        /*设置回调监听*/
        ImageView imageView = (ImageView) customMenu.findViewById(R.id.back_imageView);
        imageView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                goBack();
            }
        });

        // The title first shows the intent's nickname, or nothing, so the bar has a value while
        // the user lookup runs.
        motherNickname = getIntent().getStringExtra("nickName");
        if(motherNickname == null)
            motherNickname = "";
        setConversationTitle();
        // Looks up the other side by open id. Failures and progress are ignored, which leaves the
        // intent nickname in the title. A non-null avatar from the cache means it was already
        // available, so the rows are redrawn at once; otherwise the LoadUserIcon callback sets it
        // later.
        mus.getUser(new Callback<User>() {

            @Override
            public void onSuccess(User user) {
                if (user.nickname() != null && !user.nickname().isEmpty()) {
                    motherNickname = user.nickname();
                    setConversationTitle();
                } else {
                    motherNickname = "" + mConversation.getOtherOpenId();
                    setConversationTitle();
                }
                String url = user.avatar();
                motherPortrait = CacheService.getInstance().getImage(url, PORTRAIT_SIZE, PORTRAIT_SIZE, new LoadUserIcon());
                if(motherPortrait != null)
                    mListAdapter.notifyDataSetChanged();
            }
            @Override
            public void onException(String code, String reason) { }

            @Override
            public void onProgress(User obj, int progress) { }

        }, mConversation.getOtherOpenId());

        return super.onCreateOptionsMenu(menu);
    }

    private void registerReceiver() {
        IntentFilter ent = new IntentFilter();
        ent.addAction("com.alibaba.wukong.auth.KICKOUT");
        mLocalBroadcastManager = LocalBroadcastManager.getInstance(this);
        // Unregistering first means a repeated call does not leave the same receiver registered
        // twice.
        mLocalBroadcastManager.unregisterReceiver(mReceiver);
        mLocalBroadcastManager.registerReceiver(mReceiver, ent);

        // A new listener object is made on each call; onDestroy removes the one held in
        // mmListener.
        mmListener = new MyMessageListener();
        mms.addMessageListener(mmListener);
    }

    private void initView() {
        mListView = (ListView) findViewById(R.id.listview);
        mListAdapter = new MessageListAdapter();
        mListView.setAdapter(mListAdapter);
        mSendBtn = (Button) findViewById(R.id.btn_send);
        mSendBtn.setOnClickListener(this);
        mSendImgBtn = (ImageButton)findViewById(R.id.btn_send_img);
        mSendImgBtn.setOnClickListener(this);
        mEditTextContent = (EditText) findViewById(R.id.et_sendmessage);
        mEditTextContent.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                    int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                    int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Exactly one of the two send buttons is visible: the picture button for an empty
                // box and the text send button otherwise. Whitespace alone counts as text here,
                // though onClick refuses to send it.
                if ("".equals(mEditTextContent.getText().toString())) {
                    mSendBtn.setVisibility(View.GONE);
                    mSendImgBtn.setVisibility(View.VISIBLE);
                } else {
                    mSendBtn.setVisibility(View.VISIBLE);
                    mSendImgBtn.setVisibility(View.GONE);
                }
            }
        });
        mRcdBtn = (TextView)findViewById(R.id.btn_rcd);
        mChatModeImgBtn = (ImageView) findViewById(R.id.ivPopUp);
        mChatModeImgBtn
        .setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Leaving voice mode brings back the text box and picks the button pair from its
                // current text, following the same rule as afterTextChanged.
                if (btn_voice) {
                    mRcdBtn.setVisibility(View.GONE);
                    if(mEditTextContent.getText().length() > 0){
                       mSendBtn.setVisibility(View.VISIBLE);
                       mSendImgBtn.setVisibility(View.GONE);
                    }
                    else{
                       mSendBtn.setVisibility(View.GONE);
                       mSendImgBtn.setVisibility(View.VISIBLE);
                    }
                    mEditTextContent.setVisibility(View.VISIBLE);
                    btn_voice = false;
                    mChatModeImgBtn.setImageResource(R.drawable.img_voice);
                } else {
                    // Entering voice mode hides the text box and send button and shows the record
                    // button beside the picture button; the icon changes to a keyboard so the user
                    // can switch back.
                    mRcdBtn.setVisibility(View.VISIBLE);
                    mSendImgBtn.setVisibility(View.VISIBLE);
                    mSendBtn.setVisibility(View.GONE);
                    mEditTextContent.setVisibility(View.GONE);
                    mChatModeImgBtn.setImageResource(R.drawable.img_keyboard);
                    btn_voice = true;
                }
            }
        });
        mRcdBtn.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returning false leaves the touch unconsumed by this listener. Recording is
                // started and stopped by the activity's onTouchEvent, which hit-tests the button's
                // position.
                return false;
            }
        });
    }

    private void handleIntent() {
        // The conversation arrives serialized in the "conversation" extra. When it is absent
        // nothing else here runs and mConversation stays null.
        mConversation = (Conversation) getIntent().getSerializableExtra("conversation");
        if (mConversation != null) {
            mConversation.sync();
            // The unread count is reset only when it is non-zero.
            if(mConversation.unreadMessageCount() != 0)
                mConversation.resetUnreadCount();

            recoverConversationDraftText();    // 恢复会话的草稿内容

            // Requests up to Integer.MAX_VALUE - 1 earlier messages, which in practice is the
            // whole history. A null or empty result leaves the adapter untouched.
            mConversation.listPreviousMessages(null, Integer.MAX_VALUE - 1, new Callback<List<Message>>() {
                @Override
                public void onSuccess(final List<Message> messages) {
                    if((messages != null)&&(messages.size()>0)){
                        // Sorts in ascending createdAt order, so the oldest message comes first.
                        // Example: times 300, 100, 200 become 100, 200, 300. Equal times compare
                        // as 0 and keep their order, because Collections.sort is stable.
                        Collections.sort(messages, new Comparator<Message>(){
                            @Override
                            public int compare(Message lhs, Message rhs) {
                                return lhs.createdAt()>rhs.createdAt()?1:(lhs.createdAt()<rhs.createdAt()?-1:0);
                            }
                        });
                        mListAdapter.setItems(messages);
                    }
                }
                @Override
                public void onProgress(List<Message> messages, int progress) {
                }

                @Override
                public void onException(String code, String reason) {
                    Log.e(TAG, "获取会话消息失败！错误码：" + code + "，原因：" + reason);
                }
            });
        }
    }

    private void handleKickOutEvent() {
        // Shows the kick-out text in a dialog; its positive button finishes this activity.
        IMUtil.showAlertDialog(ChatActivity.this,
                getResources().getString(R.string.message_kickout_hint), new IMUtil.DialogCallback() {
                    @Override
                    public void onPositive() {
                        finish();
                    }
                });
    }

    private void goBack(){
        Intent intent = new Intent();
        // The conversation id goes back to the caller with RESULT_OK. Both the back arrow and the
        // back key take this path. What came while the chat was open has been read.
        mConversation.resetUnreadCount();
        intent.putExtra("ConversationID", mConversation.conversationId());
        setResult(RESULT_OK, intent);
        finish();
    }

    private void handleConversationChanged(Conversation conversation) {
        /* 会话更新监听回调 */
        if (conversation.conversationId() != null && conversation.conversationId().equals(mConversation.conversationId())) {
            mConversation = conversation;
            // Scrolls one row further only when the last visible row is within 3 of the item
            // count, so a user reading older messages is not pulled down. Example: 20 items with
            // last visible position 18 gives 2, which scrolls to position 19; a last visible
            // position of 10 gives 10 and nothing moves.
            if ((Math.abs(mListAdapter.getCount() - mListView.getLastVisiblePosition())) < 3)
                mListView.smoothScrollToPosition(mListView.getLastVisiblePosition() + 1);
        }
    }

    private void setConversationTitle() {
        // Only conversations of type 1 get the nickname as title; other types keep the title view
        // as it is.
        if (mConversation.type() == 1)
            mtitleTV.setText(motherNickname);
    }

    /**
     * 1 while idle and 2 while recording. It pairs the ACTION_DOWN that starts a recording with
     * the ACTION_UP that stops it, so an up with no recording in progress does nothing.
     */
    private int flag = 1;
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (btn_voice) {
            int[] location = new int[2];
            // Filled with the button's left and top in window coordinates.
            mRcdBtn.getLocationInWindow(location);

            if (event.getAction() == MotionEvent.ACTION_DOWN && flag == 1) {

                // Only a touch inside the button's bounds in window coordinates starts recording.
                if (event.getY() > location[1] && event.getX() > location[0]
                        && event.getY() < location[1] + mRcdBtn.getHeight()
                        && event.getX() < location[0] + mRcdBtn.getWidth()) {
                    // Example: a button at (40, 1600) with width 500 and height 120 accepts a down
                    // at (300, 1650) but not at (300, 1590).
                    flag = 2;
                    //开始录音
                    mAudioMagician.record(recordListener);
                    mRcdBtn.setBackgroundResource(R.drawable.voice_rcd_btn_pressed);
                }
            } else if (event.getAction() == MotionEvent.ACTION_UP && flag == 2) {
                flag = 1;
                //结束录音
                mAudioMagician.stopRecord();
                mRcdBtn.setBackgroundResource(R.drawable.voice_rcd_btn_nor);
            }
        }
        // The base class still gets every event and supplies the return value.
        return super.onTouchEvent(event);
    }

    private OnRecordListener recordListener = new OnRecordListener() {

        @Override
        public void onRecordStart(String filePath) {
            // 录音开始
        }

        @Override
        public void notifySampleResult(long duration, List<Integer> sampleResult) {
            // 录音状态更新
        }

        @Override
        public void onRecordErrorListener(int errorCode) {
            // Any recorder error only shows a short toast; no message is built.
            Toast.makeText(ChatActivity.this, R.string.record_error, Toast.LENGTH_SHORT)
            .show();
        }

        // A duration below 1 counts as too short, so nothing is sent. Otherwise the file path,
        // duration and sample list become an audio message that goes through send like any other
        // message.
        @Override
        public void onRecordCompleted(String filePath, List<Integer> mediaSampleResults, long duration) {
            // 录音结束

            if(duration < 1){
                Toast.makeText(ChatActivity.this, R.string.record_too_short, Toast.LENGTH_SHORT).show();
                return;
            }
            //构造语音消息的消息体
            Message message = mMessageBuilder.buildAudioMessage(filePath, duration, mediaSampleResults);
            //发送消息
            send(message);
        }
    };

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.btn_send_img:
            // Opens the picture picker; the chosen paths come back in onActivityResult with this
            // request code.
            Intent intent = new Intent(this, SelectPictureActivity.class);
            startActivityForResult(intent, SELECT_PICTURE_REQUEST);
            break;
        case R.id.btn_send:
            String contString = mEditTextContent.getText().toString();
            // Sends only when the trimmed text has 1 to 5000 characters, but the untrimmed text is
            // what gets sent. Whitespace-only or longer input is thrown away by clearing the box;
            // for example, 5001 characters are cleared without sending.
            if ((contString.trim().length() > 0)&&(contString.trim().length()<=5000)) {
                //构造文本消息的消息体
                Message message = mMessageBuilder.buildTextMessage(contString);
                // Clearing the box also brings back the picture button through afterTextChanged.
                mEditTextContent.setText("");
                // The stored draft is cleared too, so reopening the conversation does not restore
                // text that has already been sent.
                if (mConversation != null && !TextUtils.isEmpty(mConversation.draftMessage())) {
                    mConversation.updateDraftMessage("");
                }
                //发送消息
                send(message);
            } else {
                mEditTextContent.setText("");
            }
            break;
        }
    }

    private void send(final Message message) {
        // 2：图片消息，3：语音消息
        if(message.messageContent().type() == 2 ||
                message.messageContent().type() == 3)
            mLocalUrl = ((MessageContent.MediaContent)message.messageContent()).url();
        // The final copy pins the path for this send's callback, because a later send can
        // overwrite mLocalUrl before this one completes.
        final String localUrl = mLocalUrl;

        // Sending is asynchronous; the outcome arrives in one of the callbacks below.
        message.sendTo(mConversation,
                new Callback<Message>() {
                    @Override
                    public void onSuccess(final Message msg) {
                        // 消息发送成功
                        mListView.setSelection(mListAdapter.getCount() - 1); // 滚动到最后一项
                        // On success an image's local file is deleted, and an audio message's
                        // local path is passed to the audio helper together with the remote URL
                        // from the sent message. Any exception here is printed and ignored.
                        try {
                            if(msg.messageContent().type() == 2){
                                deleteBitmap(localUrl);
                                String url = ((MessageContent.ImageContent) (msg.messageContent())).url();
                                if(localUrl.equals(url)) {
                                }
                            }
                            else if(msg.messageContent().type() == 3){
                                mAudioMagician.update2RemoteUrl(localUrl, ((MessageContent.MediaContent) (msg.messageContent())).url());
                            }
                        } catch (Exception e){
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onProgress(Message message, int progress) {
                    }

                    @Override
                    public void onException(String code, String reason) {
                        // 消息发送失败，回调onException方法，会告知失败原因。
                        Log.e(TAG, "消息发送失败！code="+code+" reason="+reason);
                        // The toast joins the localized failure text with the reason reported by
                        // the service.
                        Toast.makeText(ChatActivity.this, getResources().getString(R.string.message_send_failed)+":"+reason, Toast.LENGTH_SHORT).show();
                    }
                });
    }

    private void recoverConversationDraftText() {

        // Only a non-empty draft is copied into the box, which triggers afterTextChanged and shows
        // the send button.
        if (mConversation != null && !TextUtils.isEmpty(mConversation.draftMessage())) {
            mEditTextContent.setText(mConversation.draftMessage());
        }
    }

    private void storeConversationDraftText() {

        String draft = mEditTextContent.getText().toString();
        // Whitespace-only input is saved as an empty draft, which clears any earlier one.
        if (draft.trim().length() <= 0){
            draft = "";
        }

        // Writes only when the value differs from the stored draft, so closing an untouched chat
        // makes no update.
        if (mConversation != null && !draft.equals(mConversation.draftMessage())) {
            mConversation.updateDraftMessage(draft);
        }
    }

    @Override
    protected void onDestroy() {
        // Saves the current input as the conversation's draft before the receiver and listener are
        // removed.
        storeConversationDraftText();
        if (mReceiver != null && mLocalBroadcastManager != null)
            mLocalBroadcastManager.unregisterReceiver(mReceiver);
        // Removes the same listener object that registerReceiver added, so later message events no
        // longer reach this screen's list.
        mms.removeMessageListener(mmListener);  // 删除 注册的Message监听器
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        goBack();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // SELECT_PICTURE_REQUEST matches the request code used when opening SelectPictureActivity. data must carry
        // a "realpic" string list, or pic.size() throws before the try.
        if (requestCode == SELECT_PICTURE_REQUEST && resultCode == RESULT_OK && data != null) {
            ArrayList<String> pic = data.getStringArrayListExtra("realpic");
            int len = pic.size();
            // Pictures are compressed and sent one by one in picker order. An exception from any
            // of them stops the loop, and the remaining pictures are not sent.
            try {
                for (int i = 0; i < len; i++) {
                    String picture = compressBitmap( pic.get(i) ); // 压缩图片已适于网络传输
                    // A null path means compression produced no file, so that picture is skipped.
                    if(picture != null){
                        Message messageImg = mMessageBuilder.buildImageMessage(picture);//构造图片消息的消息体
                        send(messageImg);  //发送消息
                     }
                }
            }catch (Exception e){ return; }
        }
    }

    /**
     * 缩放照片文件并返回新照片文件的路径。
     *
     * @param picturePath
     *            原照片文件的路径
     * @return 新照片文件的路径
     */
    private String compressBitmap(String picturePath) throws IOException {
        Bitmap photoBmp = null;
        String filePath = null;
        // An empty path returns null without touching any file.
        if (!picturePath.equals("")) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // First pass reads only the size: with inJustDecodeBounds set, the decoder fills
            // outWidth and returns no bitmap.
            options.inJustDecodeBounds = true;
            photoBmp = BitmapFactory.decodeFile(picturePath, options);
            // The sample size is the width divided by 300, truncated. Example: 1200 wide gives 4;
            // 250 wide gives 0, which becomes 1, so the image is decoded at full size. The decoder
            // rounds a value that is not a power of two, such as 3, down to 2.
            int sampleSize = (int) (options.outWidth / (float) 300);
            if (sampleSize <= 0)
                sampleSize = 1;
            options.inSampleSize = sampleSize;
            options.inJustDecodeBounds = false;
            // 得到缩减后的照片
            photoBmp = BitmapFactory.decodeFile(picturePath, options);
            String sdcard = Environment.getExternalStorageState();
            // The copy is written only when external storage is mounted, to its root under a
            // millisecond-timestamp name. Otherwise a toast is shown and the method returns null.
            if (sdcard.equals(Environment.MEDIA_MOUNTED)) {
                filePath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" +
                "wukong_" + System.currentTimeMillis() + "_tmp.png";
                saveBitmap(filePath, photoBmp);
                // A file that is missing after saving, as when saveBitmap failed and deleted it,
                // makes the method return null.
                if (!new File(filePath).exists())
                    filePath = null;
            } else
                Toast.makeText(this, R.string.check_sd_available, Toast.LENGTH_LONG).show();
        }
        return filePath;
    }

    /**
     * Writes the bitmap as PNG; the quality value of 100 has no effect for this lossless format.
     * On any failure, including a null bitmap, the stack trace is printed and the partial file is
     * deleted, so callers detect failure by the file's absence. The stream is closed in finally in
     * every case.
     */
    public void saveBitmap(String filepath, Bitmap bitmap) {
        FileOutputStream fOut = null;
        try {
            File f = new File(filepath);
            f.createNewFile();
            fOut = new FileOutputStream(f);
            if (!bitmap.compress(Bitmap.CompressFormat.PNG, 100, fOut))
                throw new IOException("compress failed");
            fOut.flush();
        } catch (Exception e) {
            e.printStackTrace();
            new File(filepath).delete();
            return;
        } finally {
            if (fOut != null) {
                try {
                    fOut.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private void deleteBitmap(String filePath){
        // A missing file is ignored.
        File f = new File(filePath);
        if(f.exists())
            f.delete();
    }
    /*
     * 界面适配器
     */
    private class MessageListAdapter extends ListAdapter<Message> implements CacheService.CacheServiceCallBack{
        /**
         * Maps a pending network image URL to the row holder waiting for it. Entries are added in
         * onBindViewHolder and removed once the drawable is set. Each URL holds one holder, so
         * when two rows wait for the same image at once only the later one is kept.
         */
        private HashMap<String, MessageViewHolder> mimgMap;
        /**
         * Size requested from the cache for network images in the list.
         */
        private final int defaultWidth = 300;
        private final int defaultHeight = 200;

        public MessageListAdapter() {
            super(ChatActivity.this, R.layout.chatlist_itemlayout_right,
                R.layout.chatlist_itemlayout_left);
            mimgMap = new HashMap<String, MessageViewHolder>();
        }

        @Override
        public int getItemViewType(int position) {

            // Type 0 for messages whose sender id equals the logged-in open id, and 1 for all
            // others, including when the open id is null.
            Message message = getItem(position);
            String openID = GlobalConfigure.getInstance().getConfigureService().getIMOpenId();
            if((openID != null)&&(message.senderId() == Long.parseLong(openID)))
                return 0;
            else
                return 1;
        }

        @Override
        public int getViewTypeCount() {
            // Must cover the two values that getItemViewType returns.
            return 2;
        }

        class MessageViewHolder extends ViewHolder {
            ImageView ivUserIcon;
            ImageView ivSendFail;   //报警
            TextView tvSendTime;    //消息发送时间
            ProgressBar pbSendStatus;
            TextView tvNickName;
            TextView tvReadStatus;
            TextView tvContent;   //消息内容
            ImageView imContent;
        }

        @Override
        public ViewHolder onCreateViewHolder(View convertView) {
            // A recycled row already carries its holder in its tag, so the view lookups run only
            // for new rows.
            MessageViewHolder viewHolder = (MessageViewHolder) convertView
                    .getTag();
            if (viewHolder == null) {
                viewHolder = new MessageViewHolder();
                viewHolder.ivUserIcon = (ImageView) convertView
                        .findViewById(R.id.iv_userhead);
                viewHolder.tvSendTime = (TextView) convertView
                        .findViewById(R.id.tv_sendtime);
                viewHolder.tvNickName = (TextView) convertView
                        .findViewById(R.id.tv_username);
                viewHolder.tvContent = (TextView) convertView
                        .findViewById(R.id.tv_chatcontent);
                viewHolder.ivSendFail = (ImageView) convertView
                        .findViewById(R.id.tv_sendFail);
                viewHolder.imContent = (ImageView)convertView
                        .findViewById(R.id.iv_imgcontent);
                viewHolder.pbSendStatus = (ProgressBar) convertView
                        .findViewById(R.id.pb_sending);
                convertView.setTag(viewHolder);
            }
            return viewHolder;
        }

        @Override
        public void onBindViewHolder(ViewHolder vHolder,
                final Message message, Message preMessage) {

            MessageViewHolder viewHolder = (MessageViewHolder) vHolder;
            // First drops this holder from any pending image URL, so a load finishing for the
            // row's previous message cannot draw into the reused row.
            mimgMap.values().remove(viewHolder);

            /* 消息发送者名称 */
            final String openID = mcs.getIMOpenId();
            // Uses the same sender test as getItemViewType. Own messages show mhostPortrait and
            // the login user name; others show the other side's portrait and nickname.
            if((openID != null) && (message.senderId() == Long.parseLong(openID))){
                if(mhostPortrait!=null)
                    viewHolder.ivUserIcon.setImageBitmap(mhostPortrait);
                else
                    viewHolder.ivUserIcon.setImageResource(R.drawable.img_login);
                viewHolder.tvNickName.setText(mcs.getLoginUser());
            }
            else{
                if(motherPortrait!=null)
                    viewHolder.ivUserIcon.setImageDrawable(motherPortrait);
                else
                    viewHolder.ivUserIcon.setImageResource(R.drawable.img_login);
                viewHolder.tvNickName.setText(motherNickname);
            }
            viewHolder.ivUserIcon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            /* 消息创建时间 */
            if(preMessage == null){
                // The time header shows for the first message, and whenever more than 60 seconds
                // separate a message from the previous one. Example: 10:00:00 then 10:01:30 differ
                // by 90000 ms, so the header shows. At 10:00:40 it would be hidden with INVISIBLE,
                // which keeps its space in the layout.
                viewHolder.tvSendTime.setVisibility(View.VISIBLE);
                SimpleDateFormat sfd = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                viewHolder.tvSendTime.setText(sfd.format(new Date(message.createdAt())));
            }else if(message.createdAt() - preMessage.createdAt() > 60 * 1000){
                viewHolder.tvSendTime.setVisibility(View.VISIBLE);
                SimpleDateFormat sfd = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                viewHolder.tvSendTime.setText(sfd.format(new Date(message.createdAt())));
            }
            else{
                viewHolder.tvSendTime.setVisibility(View.INVISIBLE);
            }
            /*消息内容：1 文本，2 图片，3 语音*/
            if (message.messageContent().type() == 1) {
                viewHolder.tvContent.setVisibility(View.VISIBLE);
                viewHolder.imContent.setVisibility(View.GONE);
                viewHolder.tvContent.setText(((MessageContent.TextContent) (message.messageContent()))
                    .text());
                viewHolder.tvContent.setCompoundDrawablesWithIntrinsicBounds(0, 0,
                    0, 0);
            }
            else if(message.messageContent().type() == 2){
                viewHolder.tvContent.setVisibility(View.GONE);
                viewHolder.imContent.setVisibility(View.VISIBLE);
                // Clears the image first so a recycled row does not show the previous message's
                // picture while this one loads.
                viewHolder.imContent.setImageResource(android.R.color.transparent);
                String url = ((MessageContent.ImageContent)(message.messageContent())).url();
                // Http and https URLs load through the cache. The holder is registered before the
                // call so an asynchronous result can find it, and removed again when a cached
                // drawable comes back at once. Any other value is decoded as a local file; a
                // failed decode leaves the image blank.
                if(URLUtil.isHttpUrl(url) || URLUtil.isHttpsUrl(url)){  // 网络链接
                    mimgMap.put(url, viewHolder);
                    Drawable d = CacheService.getInstance().getImage(url, defaultWidth, defaultHeight, this);
                    if(d != null){
                        viewHolder.imContent.setImageDrawable(d);
                        mimgMap.remove(url);
                    }
                }
                else{
                    Bitmap bm = BitmapFactory.decodeFile(url);
                    if(bm != null)
                        viewHolder.imContent.setImageBitmap(bm);
                }
            }
            else if(message.messageContent().type() == 3){
                // Voice messages show only a playing icon at the right of an empty text view;
                // tapping that view plays the message URL.
                viewHolder.tvContent.setVisibility(View.VISIBLE);
                viewHolder.imContent.setVisibility(View.GONE);
                viewHolder.tvContent.setText("");
                viewHolder.tvContent.setCompoundDrawablesWithIntrinsicBounds(0, 0,
                    R.drawable.chatto_voice_playing, 0);
            }
            else {    // 暂不支持的消息类型
                viewHolder.tvContent.setVisibility(View.VISIBLE);
                viewHolder.imContent.setVisibility(View.GONE);
                viewHolder.tvContent.setText(R.string.chat_unsupport_message);
                viewHolder.tvContent.setCompoundDrawablesWithIntrinsicBounds(0, 0,
                    0, 0);
            }

            // Listeners are set again on every bind because rows are reused; each one captures
            // this row's message.
            viewHolder.tvContent.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (message.messageContent().type() == 3) {
                         String url = ((MessageContent.MediaContent) (message.messageContent())).url();
                         mAudioMagician.play(url, null);
                    }
                }
            });

            viewHolder.imContent.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (message.messageContent().type() == 2) {
                        Intent intent = new Intent(ChatActivity.this, PictureViewActivity.class);
                        intent.putExtra(PictureViewActivity.PARAM_PICTURE_URL, ((MessageContent.ImageContent) (message.messageContent())).url());
                        startActivity(intent);
                    }
                }
            });

            // SENDING shows the progress bar, and every other status hides both indicators. The
            // resend dialog calls send again with the same message object.
            if ( message.status() == Message.MessageStatus.OFFLINE ) {  // 离线消息：显示发送失败图标，可点击重发
                 viewHolder.ivSendFail.setVisibility(View.VISIBLE);
                 viewHolder.pbSendStatus.setVisibility(View.GONE);
                 viewHolder.ivSendFail.setOnClickListener(new View.OnClickListener() {
                     @Override
                     public void onClick(View v) {
                         IMUtil.showAlertDialog(ChatActivity.this,
                             getResources().getString(R.string.resend_messsage), new IMUtil.DialogCallback() {
                             @Override
                             public void onPositive() {
                                 send(message);
                             }
                         });
                     }
                 });
            }else if(message.status() == Message.MessageStatus.SENDING){
                 viewHolder.ivSendFail.setVisibility(View.GONE);
                 viewHolder.pbSendStatus.setVisibility(View.VISIBLE);
            }else {
                 viewHolder.pbSendStatus.setVisibility(View.GONE);
                 viewHolder.ivSendFail.setVisibility(View.GONE);
            }
        }

        /* 标记消息为已读 */
        private void readMessage(Message message) {
            Log.d(TAG, "start read message mid=" + message.messageId());
            message.read(); // 设置已读
        }

        @Override
        public void loadImageCallBack(String url, Drawable drawable) {
            // Only a holder still mapped to this URL is updated. A row rebound in the meantime has
            // been removed from the map, so its result is dropped.
            ChatActivity.MessageListAdapter.MessageViewHolder holder = mimgMap.get(url);
            if(holder != null){
                holder.imContent.setImageDrawable(drawable);
                mimgMap.remove(url);
            }
        }
    }

    private class LoadUserIcon implements CacheService.CacheServiceCallBack {
        @Override
        public void loadImageCallBack(String url, Drawable drawable) {
            // Stores the loaded avatar and redraws all rows, since every incoming row shows it.
            motherPortrait = drawable;
            mListAdapter.notifyDataSetChanged();
        }
    }

    private Bitmap loadPortrait(){
        // Reads the own avatar only when a security key is stored, from the portrait file path in
        // the stored info for the login user. An empty path, a missing key or a failed decode all
        // return null.
        String securityKey =  mcs.getSecurityKey();
        String loginUser = mcs.getLoginUser();
        if (securityKey != null){
            UserInfo ui = GlobalConfigure.getInstance().
                    getStorageService().getUserInfo(loginUser);
            if((ui.userPortrait != null) && !(ui.userPortrait.isEmpty()))
                return BitmapFactory.decodeFile(ui.userPortrait);
        }
        return null;
    }
    /**
     * 消息变化监听
     */
    private class MyMessageListener implements MessageListener {

        @Override
        public void onAdded(List<Message> messages) {

            // Events can carry messages from any conversation, so each list is first reduced to
            // this conversation's messages, and the view then scrolls to the last row.
            List<Message> messageList = filterMessage(messages);
            mListAdapter.setItems(messageList);
            mListView.setSelection(mListAdapter.getCount() - 1); // 滚动到最后一项
        }

        @Override
        public void onChanged(List<Message> messages) {

            List<Message> messageList = filterMessage(messages);
            mListAdapter.updateItems(messageList);
            mListView.setSelection(mListAdapter.getCount() - 1); // 滚动到最后一项
        }

        @Override
        public void onRemoved(List<Message> messages) {

            List<Message> messageList = filterMessage(messages);
            mListAdapter.removeItems(messageList);
            mListView.setSelection(mListAdapter.getCount() - 1); // 滚动到最后一项
        }

        /**
         * Removes non-matching messages in place through the iterator and returns the same list
         * object, so the caller's list changes too. Example: messages from conversations A, B, A
         * while A is open leave the two A messages in their order.
         */
        private List<Message> filterMessage(List<Message> messageList) {

            // 只保留当前会话的消息
            Iterator<Message> iter = messageList.iterator();
            while (iter.hasNext()) {

                // 消息的会话id
                String messageConversationId = iter.next().conversation().conversationId();
                if (!mConversation.conversationId().equals(messageConversationId)) {
                    iter.remove();
                }
            }

            return messageList;
        }
    }
}
