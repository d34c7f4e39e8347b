/*
 * Screen for writing a post and publishing it to a page. Typing enables the post button once the
 * text reaches three characters, and the target page comes either from the launching intent or
 * from a page list loaded on a worker thread. On post, each attached picture is uploaded in turn
 * on its own worker thread. Every result returns through mhandler on the main thread, which starts
 * the next upload or, once none are left, the text upload carrying the collected picture ids.
 * Shared fields hold this chain between calls: mmr, mpictureIDs, muploadingPictureCount and
 * mdestroyed.
 */
package com.alrotro.user_post;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alrotro.R;
import com.alrotro.common_ui.HintWaittingDialog;
import com.alrotro.common_utils.GlobalConfigure;
import com.alrotro.net_utils.ResponseResult;
import com.alrotro.server_interface.GetPageInfoThread;
import com.alrotro.server_interface.UploadPictureThread;
import com.alrotro.server_interface.UploadTextThread;

import java.net.URLEncoder;
import java.util.ArrayList;

/**
 * 
 *	发表文章界面
 *
 */
public class PostActivity extends ActionBarActivity {
	private	EditText meditText;
	private	TextView	mpageTV;
	private	ImageView	mdirectiveIV;
	public static final	String	PARAM_PAGE_ID	=	"page_id";
	public static final	String	PARAM_PAGE_NAME	=	"page_name";
	private	String		mpageID	=	null;	//当前选择的页面，为空则表示默认页面
	private	MultiInputController	mcontroller;
	private	ActionBar	mbar;
	private	Button		mpostBn;
	private LinearLayout mselectPageLL;
	private RelativeLayout	mrootLayout;
	private TextView	mnullTV;
	private HintWaittingDialog	mpd;
	private ArrayList<String>	msendPics;
	private ArrayList<PageInfo>	mpageList;
	/**
	 * Server ids of successfully uploaded pictures, in upload order; cleared on each post click
	 * and handed to UploadTextThread.
	 */
	private ArrayList<String>	mpictureIDs;
	/**
	 * Snapshot of the controller's input taken at the post click; its picsList is consumed from
	 * the front as uploads succeed.
	 */
	private	MultiInputController.MultiInputResult	mmr;
	private String	msendLink;
	private String	msecurityKey;
	private final	int	TOPIC_ACTIVITY_CODE	=	0;
	private final	int	LINK_ACTIVITY_CODE	=	1;
	private final	int	CAMERA_ACTIVITY_CODE	=	2;
	/**
	 * onActivityResult switches on this together with constants from MultiInputController and
	 * PictureControl, so the switch only compiles while all those case values differ.
	 */
	private final	int	PAGE_SELECT_REQUEST	=	0;
	private	Thread	mpageInfoThread	=	null;
	private	Thread	mpictureUploadThread	=	null;
	private	Thread	mpostThread	=	null;
	/**
	 * Count shown in the progress text, reset to 0 per post and raised before each upload, so the
	 * third picture shows progress_1 + "3" + progress_2.
	 */
	private	int		muploadingPictureCount	=	0;
	/**
	 * Set in onDestroy and checked first in handleMessage, so late worker results are dropped.
	 */
	private	boolean	mdestroyed	=	false;
	
	@Override
	public	void	onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.post_page);
		mpictureIDs	=	new ArrayList<String>();
		mpageList	=	new ArrayList<PageInfo>();
		mpd	=	new HintWaittingDialog(this);
		
		mrootLayout	=	(RelativeLayout)findViewById(R.id.rootLayout);
		// Each layout pass of the root, such as a resize, is forwarded to the controller.
		mrootLayout.getViewTreeObserver().addOnGlobalLayoutListener(new MyWindowSizeChange());
		meditText	=	(EditText)findViewById(R.id.post_edittext);
		meditText.addTextChangedListener(new TextWatcher(){

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// mpostBn stays null until onCreateOptionsMenu builds it, so edits made before
				// then change nothing; the 3-character limit matches the check at click time.
				if(mpostBn	!=	null)
					if (s.length() >= 3)
						mpostBn.setEnabled(true);
					else
						mpostBn.setEnabled(false);
			}
			
		});
		//下面进行页面控件获取
		mpageTV	=	(TextView)findViewById(R.id.select_page_TextView);
		mdirectiveIV	=	(ImageView)findViewById(R.id.directive_imageView);
		PageSelectListener	psListener	=	new PageSelectListener();
		mpageTV.setOnClickListener(psListener);
		mdirectiveIV.setOnClickListener(psListener);
		// Re-enabled only when the page load reports back; when the intent supplies the page, no
		// load runs, so both stay disabled and the page is fixed.
		mpageTV.setEnabled(false);
		mdirectiveIV.setEnabled(false);
		
		mselectPageLL	=	(LinearLayout)findViewById(R.id.page_select_LinearLayout);
		mnullTV	=	(TextView)findViewById(R.id.null_textView);
		mcontroller	=	(MultiInputController)findViewById(R.id.multi_input_controller);
		mcontroller.initFocus(meditText);
		mcontroller.setInputListener(new MyMultiInputListener());
		Toolbar	actionbar	=	(Toolbar)findViewById(R.id.actionBar);
		setSupportActionBar(actionbar);
		Intent	intent	=	getIntent();
		String	pageID	=	intent.getStringExtra(PARAM_PAGE_ID);
		String	pageName	=	intent.getStringExtra(PARAM_PAGE_NAME);
		// Both extras must be present to skip the background page load.
		if(pageID	==	null	||	pageName	==	null)
			loadPage();
		else{
			mpageTV.setText(pageName);
			mdirectiveIV.setVisibility(View.GONE);
			mpageID	=	pageID;
		}
	}//onCreate
	@Override
	protected	void	onStart(){
		super.onStart();
	}//onStart
	
	@Override
	protected	void	onStop(){
		mcontroller.onStop();
		super.onStop();
	}//onStop
	
	@Override
	protected	void	onRestart(){
		mcontroller.onRestart();
		super.onRestart();
	}//onRestart
	
	@Override
	protected	void	onResume(){
		super.onResume();
	}//onResume
	
	@Override
	protected	void	onDestroy(){
		// Each running worker is interrupted without waiting for it; anything it posts to
		// mhandler after destroy is ignored.
		mdestroyed	=	true;
		// A null token removes every pending callback and message of this handler.
		mhandler.removeCallbacksAndMessages(null);
		if(mpageInfoThread	!=	null	&&	mpageInfoThread.isAlive()){
			mpageInfoThread.interrupt();
			mpageInfoThread	=	null;
		}
		if(mpictureUploadThread	!=	null	&&	mpictureUploadThread.isAlive()){
			mpictureUploadThread.interrupt();
			mpictureUploadThread	=	null;
		}
		if(mpostThread	!=	null	&&	mpostThread.isAlive()){
			mpostThread.interrupt();
			mpostThread	=	null;
		}
		super.onDestroy();
	}//onDestroy
	
	@Override
	public	boolean	onCreateOptionsMenu(Menu menu){
		mbar	=	getSupportActionBar();
		mbar.setHomeButtonEnabled(false);
		mbar.setDisplayShowCustomEnabled(true);
		// The inflated cancel and post buttons fill the action bar as a custom view.
		View	customMenu	=	LayoutInflater.from(this).inflate(R.layout.post_page_menu, null);
		ActionBar.LayoutParams	lp	=	new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT,ActionBar.LayoutParams.MATCH_PARENT);
		mbar.setCustomView(customMenu, lp);
		Button	mcancelBn	=	(Button)customMenu.findViewById(R.id.post_cancel);
		mcancelBn.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				cancelPost();
			}
		});
		
		mpostBn	=	(Button)customMenu.findViewById(R.id.post_ok);
		// Starts disabled; the text watcher enables it.
		mpostBn.setEnabled(false);
		mpostBn.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				// Read on each click; with no key nothing is sent and no message is shown.
				msecurityKey	=	GlobalConfigure.getInstance().getConfigureService().getSecurityKey();
				if(msecurityKey	==	null){
					//没有登陆，就不能发送文章
				}else{
					mmr	=	mcontroller.getResult();
					// For example, "ab" only shows a hint; with pictures, the counter and id list
					// are reset before the upload chain starts.
					if(mmr.text.length()	<	3)
						Toast.makeText(PostActivity.this, R.string.post_null_hint, Toast.LENGTH_SHORT).show();
					else	if(mmr.picsList.size()	>	0){
						muploadingPictureCount	=	0;
						mpictureIDs.clear();
						sendPictures();
					}else
						sendText();
				}
			}
			
		});
		return	super.onCreateOptionsMenu(menu);
	}//onCreateOptionsMenu
	
	@Override
	public	void 	onActivityResult(int requestCode, int resultCode, Intent data){
		super.onActivityResult(requestCode, resultCode, data);
		switch(requestCode){
			case PAGE_SELECT_REQUEST:
				pageSelectAction(data,resultCode);
				break;
			case MultiInputController.TOPIC_RESULT:
				topicAction(data, resultCode);
				break;
			case PictureControl.SELECTED_PIC_RESULT:
				pictureAction(data,resultCode);
				break;
			case MultiInputController.CAMERA_RESULT:
				cameraAction(data,resultCode);
				break;
		}
	}//onActivityResult
	
	private	void	pageSelectAction(Intent data,int resultCode){
		if(resultCode	==	RESULT_OK){
			String	pageName	=	data.getStringExtra(PARAM_PAGE_NAME);
			// The id is taken even when the name extra is null, in which case the label keeps the
			// old name.
			mpageID	=	data.getStringExtra(PARAM_PAGE_ID);
			if(pageName	!=	null)
				mpageTV.setText(pageName);
		}
	}//pageSelectAction
	
	private	void	pictureAction(Intent data,int resultCode){
		mcontroller.pictureResult(data,resultCode);
	}//pictureAction
	
	private	void	topicAction(Intent data,int resultCode){
		mcontroller.topicResult(data,resultCode);
	}//topicAction
	private	void	cameraAction(Intent data,int resultCode){
		mcontroller.cameraResult(data,resultCode);
	}//cameraAction
	
	private	void	loadPage(){
		// Passing mhandler makes the result arrive on the main thread.
		mpageInfoThread	=	new GetPageInfoThread(mhandler);
		mpageInfoThread.start();
	}//loadPage
	
	private	void	setDefaultPage(){
		// The first loaded page becomes the default; an empty list or a null name leaves mpageID
		// unchanged.
		if(mpageList.size()	>	0	&&	mpageList.get(0).pageName	!=	null){
			mpageTV.setText(mpageList.get(0).pageName);
			mpageID	=	mpageList.get(0).pageID;
		}
	}//setDefaultPage
	
	private	class	PageSelectListener	implements	View.OnClickListener{ //页面选择
		@Override
		public void onClick(View v) {
			Intent	intent	=	new Intent(PostActivity.this,PageSelectActivity.class);
			// A null id, meaning the default page, is sent as an empty string.
			if(mpageID	==	null)
				intent.putExtra(PARAM_PAGE_ID, "");
			else
				intent.putExtra(PARAM_PAGE_ID, mpageID);
			// The list is empty until a page load has succeeded.
			intent.putParcelableArrayListExtra("page_list", mpageList);
			startActivityForResult(intent, PAGE_SELECT_REQUEST);
		}//onClick
		
	}//PageSelectListener
	
	class MyWindowSizeChange implements ViewTreeObserver.OnGlobalLayoutListener{
		@Override
		public void onGlobalLayout() {
			mcontroller.onGlobalLayout(mrootLayout);
		}
		
	}//MyWindowSizeChange
	
	private	void	cancelPost(){ //取消发表文章
		setResult(RESULT_CANCELED, null);
		finish();
	}//cancelPost
	
	//处理异步消息
	private	Handler		mhandler	=	new	Handler(){

		@Override
		public	void	handleMessage(Message msg){
			super.handleMessage(msg);
			if(mdestroyed)
				return;
			// what == 1 carries a result object told apart by its exact class, so subclasses would
			// match no branch; any other what holds a string resource id in arg1.
			if(msg.what	==	1){
				if(msg.obj.getClass().equals(GetPageInfoThread.PageInfoResult.class)){
					GetPageInfoThread.PageInfoResult	pir	=	(GetPageInfoThread.PageInfoResult)msg.obj;
					if(pir.isOK){
						mpageList	=	pir.pageInfoList;
						setDefaultPage();
						// Cleared only on success; after a failure the field still refers to the
						// finished thread.
						mpageInfoThread	=	null;
					}else
						Toast.makeText(PostActivity.this, pir.errMsg, Toast.LENGTH_SHORT).show();
					mpageTV.setEnabled(true);
					mdirectiveIV.setEnabled(true);
				}else	if(msg.obj.getClass().equals(UploadPictureThread.UploadPictureResult.class)){
					UploadPictureThread.UploadPictureResult	upr	=	(UploadPictureThread.UploadPictureResult	)msg.obj;
					if(upr.isOK){
						mpictureIDs.add(upr.aid);
						// Dropping the head keeps picsList.get(0) pointing at the next pending
						// picture: with three pictures, three uploads run and then sendText sends
						// three ids.
						mmr.picsList.remove(0);
						if(mmr.picsList.size()	>	0)
							sendPictures();
						else
							sendText();
					}else{
						// A failed upload ends the chain; ids already gathered stay until the next
						// post click clears them.
						mpd.dismiss();
						Toast.makeText(PostActivity.this, upr.errMsg, Toast.LENGTH_SHORT).show();
					}
				}else	if(msg.obj.getClass().equals(ResponseResult.class)){
					mpd.dismiss();
					ResponseResult	rr	=	(ResponseResult	)msg.obj;
					if(rr.isOK){
						Toast.makeText(PostActivity.this, R.string.post_ok, Toast.LENGTH_SHORT).show();
						// The caller sees RESULT_OK only after the server accepted the post.
						setResult(RESULT_OK,null);
						finish();
					}
					else
						Toast.makeText(PostActivity.this, rr.errMsg, Toast.LENGTH_SHORT).show();
				}
			}else{
				if(mpd.isShowing())
					mpd.dismiss();
				// The dialog is checked first because the failure may come from the page load,
				// when no dialog was shown.
				Toast.makeText(PostActivity.this, getResources().getString(msg.arg1), Toast.LENGTH_SHORT).show();
			}
		}//handleMessage
	};//mhandler
	
	private	void	sendPictures(){
		muploadingPictureCount++;
		mpd.setMessage(getResources().getString(R.string.upload_picture_progress_1)
				+ muploadingPictureCount + getResources().getString(R.string.upload_picture_progress_2));
		if(!mpd.isShowing())
			mpd.show();
		// The head of the list is always the picture being uploaded; the success branch in
		// mhandler removes it.
		String	picturePath	=	mmr.picsList.get(0);
		mpictureUploadThread	=	new UploadPictureThread(mhandler, picturePath, mpageID, msecurityKey);
		mpictureUploadThread.start();
	}//sendPictures
	
	private	void	sendText(){
		// The click handler already requires 3 characters, so this only triggers if the controller
		// returns empty text.
		if(mmr.text.length()	==	0)
			Toast.makeText(PostActivity.this, R.string.post_null_hint, Toast.LENGTH_SHORT).show();
		else{
			mpd.setMessage(getResources().getString(R.string.uploading_text_message));
			if(!mpd.isShowing())
				mpd.show();
			String	text	=	"";
			if(mmr.text.length()	!=	0)
				text	+=	mmr.text;
			// The link is added as a share tag with both URLs URL-encoded and the title raw; if
			// encoding throws, the right side fails before assignment, so the text goes out
			// without the tag.
			try{
				if(mmr.link	!=	null)
					text	+=	"[share="	+	URLEncoder.encode(mmr.link.linkUrl,"UTF-8")
							+	","	+	URLEncoder.encode(mmr.link.picUrl,"UTF-8")	+	"]"
							+	mmr.link.title	+	"[/share]";
			}catch(Exception e){};
			// Runs with the ids from the finished picture chain, or an empty list for a text-only
			// post.
			mpostThread	=	new UploadTextThread(mhandler,mpageID, text, mpictureIDs, msecurityKey);
			mpostThread.start();
		}
	}//sendText
	
	/**
	 * Every callback is empty, so controller input events cause no action here.
	 */
	class	MyMultiInputListener	implements	MultiInputListener{ //自定义文本，链接，图片指令集合输入监听器
		
		@Override
		public	void	input(MultiInputController.MultiInputResult input){
		}//input
		
		@Override
		public	void	hide(){
		}//hide
		
		@Override
		public	void	show(){
		}//show
		
	}//MyMultiInputListener
}//PostActivity
