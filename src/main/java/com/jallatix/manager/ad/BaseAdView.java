/*
 * Runs one ad slot inside a FrameLayout. A JSON ad response comes in through mDEListener and is
 * parsed by handleDe and analyticalDE into fields. Impressions, clicks and download or install
 * actions are then carried out and reported through tracking URLs. Response and cache callbacks
 * reach subclasses by posting MSG_* codes to mHandler, which runs on the main looper and calls the
 * empty notice* hooks that subclasses override. Template loading goes through AdCacheManager,
 * whose notifications return to update() and are matched by the random mSlotId. The constructor
 * calls init and then initJallaTixAdView, which registers the observer; destroyAdView removes it
 * and drops pending messages.
 */
package com.jallatix.manager.ad;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.jallatix.util.CacheKeys;
import com.jallatix.base.download.DownloadCallback;
import com.jallatix.base.download.HttpRequest;
import com.jallatix.base.log.ErrorLogger;
import com.jallatix.base.template.PlaceholderFiller;
import com.jallatix.base.toolbar.BrowserWebView;
import com.jallatix.base.toolbar.PageListener;
import com.jallatix.manager.ActionManager;
import com.jallatix.manager.BaseTemplate;
import com.jallatix.manager.PackageHelper;
import com.jallatix.manager.adconfig.ConfigReader;
import com.jallatix.manager.adconfig.RequestBodyBuilder;
import com.jallatix.manager.cache.AdCacheManager;
import com.jallatix.manager.config.DeviceInfoManager;
import com.jallatix.manager.download.DownloadManager;
import com.jallatix.manager.job.DeepLinkTracker;
import com.jallatix.manager.job.M0Tracker;
import com.jallatix.manager.job.M1Tracker;
import com.jallatix.manager.job.RequestManager;
import com.jallatix.manager.job.SignedSender;
import com.jallatix.manager.job.TrackParams;
import com.jallatix.manager.prefs.CacheStore;

import java.io.File;
import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.util.HashMap;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.UUID;

import org.apache.http.conn.ConnectTimeoutException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BaseAdView extends FrameLayout implements Observer {

	/**
	 * Receives the outcome of a deep-link action started in adClick and reports it as the launch
	 * type; args.toString() must parse as an integer, otherwise Integer.valueOf throws
	 * NumberFormatException.
	 */
	class DeepLinkOpenCallback implements ActionManager.ActionCallback {
		@Override
		public Object onResult(Object args) {
			sendDeepLinkTrack(Integer.valueOf(args.toString()));
			return null;
		}
	}

	/**
	 * Delivers posted notices on the main thread and holds the view only through a WeakReference,
	 * so a queued message does not keep a discarded view reachable.
	 */
	private static final class MessageHandler extends Handler {
		private final WeakReference<BaseAdView> adView;

		private MessageHandler(BaseAdView adView) {
			super(Looper.getMainLooper());
			this.adView = new WeakReference<BaseAdView>(adView);
		}

		@Override
		public final void handleMessage(Message msg) {
			// If the view was collected while the message waited in the queue, the message is
			// dropped.
			if (adView.get() == null) {
				return;
			}
			switch (msg.what) {
			// MSG_NOTICE_SUCCESS and MSG_NOTICE_LOAD_SUCCESS both end in noticeSuccess.
			case MSG_NOTICE_SUCCESS:
				adView.get().noticeSuccess();
				break;
			case MSG_NOTICE_SHOW:
				adView.get().noticeShow();
				break;
			case MSG_NOTICE_CLICK:
				adView.get().noticeClick();
				break;
			case MSG_NOTICE_ERROR:
				adView.get().noticeError((String) msg.obj);
				break;
			case MSG_NOTICE_CONTENT_SUCCESS:
				adView.get().noticeContentSuccess();
				break;
			case MSG_NOTICE_CONTENT_ERROR:
				adView.get().noticeContentError((String) msg.obj);
				break;
			case MSG_NOTICE_CLOSE:
				adView.get().noticeClose();
				break;
			case MSG_NOTICE_PRESHOW:
				adView.get().preShow();
				break;
			case MSG_NOTICE_LOAD_SUCCESS:
				adView.get().noticeSuccess();
				break;
			case DOWNLOAD_EVENT:
				// obj must be an Integer state; the cid is read from mCid when the message is
				// handled, not when it was sent.
				adView.get().downloadEvent(adView.get().mCid, (Integer) msg.obj);
			}
			// Each message whose view is still alive also reaches handleViewMessage, including the
			// codes already dispatched above.
			adView.get().handleViewMessage(msg);
		}

	}

	/**
	 * Empty hook that sees every message after the built-in dispatch, so subclasses can add their
	 * own what codes.
	 */
	protected void handleViewMessage(Message msg) {

	}

	/**
	 * What codes for mHandler; a subclass code that reuses 0 to 8 or 100 would also trigger the
	 * built-in hook for that code.
	 */
	protected static final int MSG_NOTICE_SUCCESS = 0;
	protected static final int MSG_NOTICE_SHOW = 1;
	protected static final int MSG_NOTICE_CLICK = 2;
	protected static final int MSG_NOTICE_ERROR = 3;
	protected static final int MSG_NOTICE_CONTENT_SUCCESS = 4;
	protected static final int MSG_NOTICE_CONTENT_ERROR = 5;
	protected static final int MSG_NOTICE_CLOSE = 6;
	protected static final int MSG_NOTICE_PRESHOW = 7;
	protected static final int MSG_NOTICE_LOAD_SUCCESS = 8;
	protected static final int DOWNLOAD_EVENT = 100;
	protected long mClickTime = 0;
	protected Object mDevListener;
	protected BrowserWebView.Builder mWebView;
	/**
	 * Static, so the value is shared by every ad view in the process.
	 */
	protected static float mDensity = 1;
	static final byte ORIENTATION_NONE = 0;
	protected boolean mIsReady = false;
	protected boolean mIsFinished = false;
	protected static int mDevWidth = 0;
	protected static int mDevHeight = 0;
	protected int mAdWidth = 0;
	protected int mAdHeight = 0;
	protected int mWidth = 0;
	protected int mHeight = 0;
	/**
	 * Token of the current ad; analyticalDE sets it, and adShow overwrites it when the bridge
	 * reports a matching entry.
	 */
	protected String mToken;
	protected Context mContext;
	protected String mSlotId;
	protected int mDisplayType;
	protected int mAnimeType = 1;
	protected int mIntervalTime = 30;
	protected int mAdSize;
	/**
	 * Sent as the cache field in the request body and tracking; the constructor sets it to 0.
	 */
	protected int mCached = 0;
	protected String mSlotToken;
	/**
	 * Request body parameters, filled in initJallaTixAdView.
	 */
	protected RequestBodyBuilder mDeInfo = new RequestBodyBuilder();
	/**
	 * Full data array of the last response, searched by adShow for the shown token.
	 */
	protected JSONArray mAdDatas;
	/**
	 * Starts at 0, so error reports sent before parsing carry adid 0.
	 */
	protected int mCid = 0;
	protected int mCamid;
	protected int mDspid;
	protected int mAgid = 0;
	/**
	 * Holds "tip" until analyticalDE replaces it, possibly with an empty string.
	 */
	protected String mTip = "tip";
	/**
	 * One of the action codes below, read from gp.act; acttype 1 of a GDT ad forces DOWNLOAD.
	 */
	protected int mAdAction;
	/**
	 * Impression and click tracking URL arrays taken from ad.mon.imp and ad.mon.cli.
	 */
	protected JSONArray mImp;
	protected JSONArray mClick;
	protected String mLandingPage;
	protected String mPackageName;
	protected String mSmsContent = "";
	protected String mSmsNumbers = "";
	protected String mImage;
	protected int mAdStatus;
	protected String mAppScheme = "";
	protected String mOpenType = "";
	protected String mOpenUrl = "";
	/**
	 * Sent as fmt in the M0 error report.
	 */
	protected String mFormat = "json_compact7";
	/* 下载后回调 */
	protected DownloadCallback mDEListener;
	/** 下载完成临时文件 */
	protected String mLocalTemp = "";

	/** 是否是模块接入 */
	protected boolean mIsModule;

	/** DE数据对象 */
	protected JSONObject mAdData;

	/** M1统计参数 */
	protected HashMap<String, Object> M1_Track = new HashMap<String, Object>();

	/** 标记是否为GDT广告 */
	private boolean mIsGDTAd = false;
	/** 标记展示监测 */
	private String mGDTimp;
	/** 标记点击监测 */
	private String mGDTcli;
	/** 标记下载开始 */
	private String mGDTdws;
	/** 标记下载完成 */
	private String mGDTdwe;
	/** 标记安装完成 */
	private String mGDTinst;
	/** 条件动作——0:打开落地页 1:下载安装 18:直接跳转AppStore */
	private int mGDTClickAction;

	/** 点击坐标x */
	private String mClickPointX;
	/** 点击坐标y */
	private String mClickPointY;
	/** 标记GDT跳转链接 */
	private String mGDTDstlink;
	/** 标记GDTclickid */
	private String mGDTClickid;
	/** 标记下载后是否转换直接跳转appstore的应用isoid */
	private int mIso = 1;

	/**
	 * Action codes matched against mAdAction; adClick also passes them as the first argument to
	 * ActionManager.execute.
	 */
	protected static final int LANDPAGE = 1;
	protected static final int SMS = 5;
	protected static final int CALL = 3;
	protected static final int DOWNLOAD = 2;
	protected static final int BROWSER = 4;
	protected static final int DEEPLINK = 64;

	/**
	 * Created during field initialization, so it already exists when the constructor runs init and
	 * initJallaTixAdView.
	 */
	protected Handler mHandler = new MessageHandler(this);

	/**
	 * Values of mDisplayType; DISPLAY_TYPE_NATIVE lets a response with no template through when
	 * the view is not a module.
	 */
	protected static final int DISPLAY_TYPE_BANNER = 0;
	protected static final int DISPLAY_TYPE_FLOAT_WINDOW = 1;
	protected static final int DISPLAY_TYPE_SPLASH_SCREEN = 2;
	protected static final int DISPLAY_TYPE_NATIVE = 8;

	/**
	 * Empty hooks that MessageHandler calls on the main thread for load, show, close, click and
	 * error notices; subclasses override them.
	 */
	protected void noticeSuccess() {

	}

	protected void noticeShow() {

	}

	protected void noticeClose() {

	}

	protected void preShow() {

	}

	protected void noticeClick() {

	}

	/**
	 * msg is the Message.obj text, usually a code and a reason, such as "6002:404" for a bad HTTP
	 * status.
	 */
	protected void noticeError(String msg) {

	}

	protected void noticeContentSuccess() {

	}

	protected void noticeContentError(String msg) {

	}

	/**
	 * 下载状态回调
	 * 
	 * @param cid
	 * @param state
	 */
	protected void downloadEvent(int cid, int state) {
	}

	/**
	 * Receives page-load and JavaScript bridge calls from the template web view and maps the
	 * method names to the show, click, close and frame-size actions; other names are ignored.
	 */
	protected PageListener onWebViewChangedListener = new PageListener() {

		@Override
		public final void onFinished() {
			onPageFinished();
		}

		@Override
		public final void onBridgeCall(final String methodName,
				final String arguments) {
			// impAd must carry a JSON object with a token; malformed JSON or a missing token
			// prints the stack trace and skips the impression.
			if (methodName.equals("impAd")) {
				try {
					JSONObject jsonObj = new JSONObject(arguments);
					String token = jsonObj.getString("token");
					adShow(token);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			} else if (methodName.equals("clickAd")) {
				try {
					// Touch details are optional; with empty arguments the earlier click point and
					// M1_Track values stay as they were.
					if (!TextUtils.isEmpty(arguments)) {
						JSONObject jsonObj = new JSONObject(arguments);
						JSONObject touchDetail = jsonObj
								.getJSONObject("touchDetail");
						mClickPointX = touchDetail.getString("touchClientX");
						mClickPointY = touchDetail.getString("touchClientY");
						String time = touchDetail.getString("touchTime");
						M1_Track.put("sctime", time);
						// Stored as "x y", so touchClientX 120 and touchClientY 45 give "120 45".
						M1_Track.put("clipos", mClickPointX + " "
								+ mClickPointY);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				// Runs even if the touch details fail to parse.
				clickAd();
			} else if (methodName.equals("closeAd")) {
				close();
			} else if (methodName.equals("getWebViewFrame")) {
				noticeWebViewSize();
			}
		}

	};

	/**
	 * Publishes the web view's current size to AdCacheManager under mSlotId; does nothing before a
	 * web view exists.
	 */
	protected void noticeWebViewSize() {
		if (mWebView == null || mWebView.getView() == null)
			return;
		AdCacheManager.getInstance().setFrame(mSlotId,
				mWebView.getView().getWidth(), mWebView.getView().getHeight());
	}

	/**
	 * M1上报曝光失败
	 * 
	 * @param errorCode
	 * @param agid
	 * @param adid
	 * @param errorMsg
	 */
	protected void sendM1Error(String errorCode, int agid, int adid,
			String errorMsg) {
		new M1Tracker();
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("token", mToken);
		params.put("agid", agid);
		params.put("adid", adid);
		params.put("sltkn", mSlotToken);
		params.put("cdata", "");
		params.put("dist", mDisplayType);
		params.put("cache", mCached);
		params.put("event", errorCode);
		params.put("err", errorMsg);
		// Placeholders are filled in two passes, first the dev ones from the device parameters and
		// then the data ones from params, and the finished URL is queued on RequestManager.
		RequestManager.getInstance().enqueue(
				PlaceholderFiller.fillPlaceholders(PlaceholderFiller.fillPlaceholders(
						"http://track.tracker-host.example/trc/sdk/x.gif?ver=M1_ERR_1&token={#data.token#}&agid={#data.agid#}&adid={#data.adid#}&sltkn={#data.sltkn#}&time={#dev.time#}&uid={#dev.uid#}&sdkv={#dev.sdkv#}&cdata={#data.cdata#}&mid={#dev.mid#}&midt={#dev.midt#}&loc={#dev.loc#}&oid={#dev.oid#}&cn={#dev.cn#}&uidt={#dev.uidt#}&oudid=&dist={#data.dist#}&cache={#data.cache#}&pid={#dev.pid#}&event={#data.event#}&aid={#dev.aid#}&err={#data.err#}&sd_avail={#dev.sd_avail#}&sys_avail={#dev.sys_avail#}&addm=1",
						"dev", DeviceInfoManager.getInstance().getParams(), true),
						"data", params, true), null, false);
	}

	/**
	 * init runs before mContext, mSlotId and mSlotToken are assigned, so an override must use its
	 * context argument and cannot read those fields yet.
	 */
	protected BaseAdView(Context context, String slotToken, int displayType) {
		super(context);
		init(context);
		mContext = context;
		// A new random id for each view; update() uses it to pick out cache notices meant for this
		// view.
		mSlotId = UUID.randomUUID().toString();
		mDisplayType = displayType;
		mCached = 0;
		mSlotToken = slotToken;
		initJallaTixAdView();
	}

	/**
	 * Empty hook called from the constructor before the slot fields are set.
	 */
	protected void init(Context context) {
	}

	/**
	 * Fills the request body with slot token, display type, cache flag and orientation, builds the
	 * response callback and registers for cache notices. It reads mSlotToken and mDisplayType, so
	 * it must run after the constructor assigns them.
	 */
	protected void initJallaTixAdView() {

		mDeInfo.put("sltken", mSlotToken);
		mDeInfo.put("dist", mDisplayType);
		mDeInfo.put("cache", mCached);
		mDeInfo.put("so", ORIENTATION_NONE);
		mDeInfo.put("nst", "");
		mDEListener = new DownloadCallback() {
			@Override
			public void onSuccess(HttpRequest request, JSONObject response) {
				// The response is parsed again from its string form. Only the first data entry
				// goes to handleDe as the current ad, but the whole array is kept in mAdDatas for
				// adShow.
				if (response != null
						&& !TextUtils.isEmpty(response.toString())) {
					try {
						JSONObject jsonObj = new JSONObject(response.toString());
						final JSONArray dataArray = jsonObj
								.getJSONArray("data");
						final JSONObject data = dataArray.getJSONObject(0);
						mAdDatas = dataArray;
						// getJsonString turns a missing template into an empty string instead of
						// an exception.
						final String template = getJsonString(jsonObj,
								"template");
						// handleDe is posted to mHandler, so it runs on the main looper whichever
						// thread delivered the response.
						mHandler.post(new Runnable() {

							@Override
							public void run() {
								// An empty template is accepted only for a native slot that is not
								// a module; in every other case it is reported as 5001.
								if ((mDisplayType == DISPLAY_TYPE_NATIVE && !mIsModule)
										|| !TextUtils.isEmpty(template)) {
									handleDe(dataArray, data, template);
								} else {
									sendM1Error("5001", mAgid, mCid,
											"de no template");
									mHandler.sendMessage(mHandler
											.obtainMessage(
													MSG_NOTICE_ERROR,
													"5001:de no template"));
								}
							}
						});

					} catch (JSONException e) {
						// A missing data key or an empty array ends here, because getJSONArray and
						// getJSONObject(0) throw JSONException; the ids are 0 because nothing was
						// parsed yet.
						sendM1Error("5003", 0, 0,
								":json错误:adView:"
										+ new Throwable().getStackTrace()[0]
												.getLineNumber());
						mHandler.sendMessage(mHandler.obtainMessage(
								MSG_NOTICE_ERROR, "5001analytical de json failed"));
						return;
					}
				} else {
					sendM1Error("5001", 0, 0, "response no message");
					mHandler.sendMessage(mHandler.obtainMessage(
							MSG_NOTICE_ERROR, "5001:response no message"));
				}
			}

			@Override
			public void onFailure(HttpRequest request, Exception e,
					String responseBody) {
				// A null exception produces neither a notice nor a report.
				if (e != null) {
					if (e instanceof JSONException) {
						if (mHandler != null) {
							mHandler.sendMessage(mHandler.obtainMessage(
									MSG_NOTICE_ERROR,
									"5001:analytical de json failed"));
						}
						sendM1Error("5001", 0, 0, "JsonError:" + responseBody);
					} else {
						// Non-JSON failures default to 6001 with the exception message; socket and
						// connect timeouts become 6003, so a SocketTimeoutException yields the
						// notice "6003:de time out".
						int errorCode = 6001;
						String message = e.getMessage() == null ? "http.run.execute.Exception.nomessage"
								: e.getMessage();
						if (e instanceof SocketTimeoutException
								|| e instanceof ConnectTimeoutException) {
							errorCode = 6003;
							message = "de time out";
						}
						if (mHandler != null) {
							mHandler.sendMessage(mHandler
									.obtainMessage(MSG_NOTICE_ERROR, errorCode
											+ ":" + message));
						}
						// Transport failures go to the M0 error report, while content failures
						// above go to the M1 one.
						sendM0ErrorTrack(errorCode, message + ":"
								+ responseBody);
					}
				}
			}

			@Override
			public void onBadResponse(HttpRequest request, int statusCode,
					HttpURLConnection conn) {
				String message = null;
				if (TextUtils.isEmpty(message)) {
					if (mHandler != null) {
						mHandler.sendMessage(mHandler.obtainMessage(
								MSG_NOTICE_ERROR, "6002:" + statusCode));
					}
					// The status code forms both texts; status 503 gives the notice "6002:503" and
					// the detail "state:503".
					sendM0ErrorTrack(6002, "state:" + statusCode);
				} else {
					if (mHandler != null) {
						mHandler.sendMessage(mHandler.obtainMessage(
								MSG_NOTICE_ERROR, "6002:" + message));
					}
					sendM0ErrorTrack(6002, message);
				}
			}
		};

		// Stays registered until destroyAdView; update() ignores notices for other slots.
		AdCacheManager.getInstance().addObserver(this);
	}

	/**
	 * M0曝光失败
	 * 
	 * @param errorCode
	 * @param errorMsg
	 */
	private void sendM0ErrorTrack(int errorCode, String errorMsg) {
		new M0Tracker();
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("w", mAdWidth);
		params.put("h", mAdHeight);
		params.put("admc", 1);
		params.put("dist", mDisplayType);
		params.put("sltkn", mSlotToken);
		params.put("fmt", mFormat);
		params.put("event", errorCode);
		params.put("err", errorMsg);
		params.put("pv", 18);
		RequestManager.getInstance().enqueue(
				PlaceholderFiller.fillPlaceholders(PlaceholderFiller.fillPlaceholders(
						"http://track.tracker-host.example/trc/sdk/x.gif?ver=M0_ERR_1&pv={#data.pv#}&scr={#dev.scr#}&w={#data.w#}&h={#data.h#}&tzone={#dev.tzone#}&loc={#dev.loc#}&sl={#dev.language#}&mac={#dev.mac#}&devt={#dev.devt#}&density={#dev.density#}&ijb={#dev.ijb#}&mid={#dev.mid#}&midt={#dev.midt#}&oid={#dev.oid#}&uidt={#dev.uidt#}&uid={#dev.uid#}&osv={#dev.osv#}&nws={#dev.nws#}&appn={#dev.appn#}&opers={#dev.opers#}&locip={#dev.ip#}&sdkv={#dev.sdkv#}&pid={#dev.pid#}&pf={#dev.pf#}&bdid={#dev.appkey#}&cn={#dev.cn#}&cot=36&at=15&fmt={#data.fmt#}&dfmt=json&aid={#dev.aid#}&admc={#data.admc#}&clientt={#dev.clientt#}&dist={#data.dist#}&sltkn={#data.sltkn#}&event={#data.event#}&err={#data.err#}&addm=1",
						"dev", DeviceInfoManager.getInstance().getParams(), true),
						"data", params, true), null, false);
	}

	/**
	 * The base handling only decides whether the ad is a GDT ad and reads its tracking URLs from
	 * dspExt. mIsGDTAd is reset first so the previous ad's flag does not carry over.
	 */
	protected void handleDe(JSONArray dataArray, JSONObject data, String template) {
		mIsGDTAd = false;
		if (data.has("dspExt")) {
			try {
				JSONObject dspExt = data.getJSONObject("dspExt");
				if (dspExt.has("type")) {
					int type = dspExt.getInt("type");
					// Only dspExt.type 2 is treated as GDT; acttype then picks the click behaviour
					// and which URLs must be present.
					if (type == 2) {
						// 标记是GDT广告
						mIsGDTAd = true;
						JSONObject dspData = dspExt
								.getJSONObject("data");
						mGDTClickAction = dspData.getInt("acttype");
						// GDT广告的点击动作设置特殊动作类型处理
						if (mGDTClickAction == 0 || mGDTClickAction == 1
								|| mGDTClickAction == 18) {
							mGDTimp = dspData.getString("imp");
							mGDTcli = dspData.getString("cli");
							// Download start, download end and install URLs are read only for
							// acttype 1; for 0 and 18 these fields keep earlier values.
							if (mGDTClickAction == 1) {
								mGDTdws = dspData.getString("dws");
								mGDTdwe = dspData.getString("dwe");
								mGDTinst = dspData.getString("inst");
							}
						}
					}
				}
			} catch (JSONException e) {
				// A key missing partway leaves the fields read so far, with mIsGDTAd possibly
				// already true.
				e.printStackTrace();
			}
		}
	}

	/**
	 * Clears the resolved GDT link, so the next acttype 1 click requests it again.
	 */
	protected void getDe() {
		mGDTDstlink = "";
	}

	/**
	 * Called when the template reports an impression. It finds the mAdDatas entry with the given
	 * token, refreshes ids and M1_Track from it, then notifies subclasses and fires the impression
	 * trackers. mAdDatas must already hold a response.
	 */
	protected void adShow(String token) {
		SignedSender sender = new SignedSender();
		for (int i = 0; i < mAdDatas.length(); i++) {
			try {
				JSONObject jsonobject = mAdDatas.getJSONObject(i);
				// Entries with another token are skipped; if none match, the notice and the
				// trackers still go out with the previous ids.
				if (jsonobject.getString("token").equals(token)) {
					mToken = jsonobject.getString("token");
					mAgid = getJsonInt(jsonobject.getJSONObject("gp"), "gid");
					mCid = getJsonInt(jsonobject.getJSONObject("ad"), "cid");
					M1_Track.put("token", mToken);
					M1_Track.put("agid", mAgid);
					M1_Track.put("adid", mCid);
					M1_Track.put("sltkn", mSlotToken);
					M1_Track.put("pid", ConfigReader.getPid(mContext));
					M1_Track.put("dist", mDisplayType);
					M1_Track.put("cdata", "");
					M1_Track.put("pos", 0);
					M1_Track.put("cache", mCached);
					M1_Track.put("tag", "");
					// The matched entry's mon object is stored under the landing page key plus
					// _bdbt; mLandingPage comes from the earlier analyticalDE, not from this
					// entry.
					CacheStore.putString(
							CacheKeys.keyFor(mLandingPage) + "_bdbt",
							jsonobject.getJSONObject("ad").getJSONObject("mon")
									.toString());
					// GDT ads save their ids later, under the resolved link in mGDTListener.
					if (!mIsGDTAd) {
						saveData(mLandingPage);
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		mHandler.sendMessage(mHandler.obtainMessage(MSG_NOTICE_SHOW, null));
		// Each impression URL is sent with M1_Track; a non-string entry is skipped.
		if (mImp != null) {
			for (int i = 0; i < mImp.length(); i++) {
				String url;
				try {
					url = mImp.getString(i);
					sender.send(url, M1_Track);
				} catch (JSONException e) {
				}
			}
		}
		// 发送GDT展示连请求
		if (mIsGDTAd && !TextUtils.isEmpty(mGDTimp)) {
			RequestManager.getInstance().enqueue(mGDTimp, null, true);
		}
	}

	/**
	 * Empty hook called by the clickAd bridge call after the touch details are stored.
	 */
	protected void clickAd() {
	}

	/**
	 * GDT点击上报检测
	 */
	private DownloadCallback mGDTListener = new DownloadCallback() {

		@Override
		public void onSuccess(HttpRequest request, JSONObject data) {
			// 回调拿到跳转链接
			try {
				// The text under response must hold data.dstlink and data.clickid; if either is
				// missing, nothing is downloaded or stored.
				JSONObject json = new JSONObject(data.getString("response"));
				JSONObject jsonObject = json.getJSONObject("data");
				mGDTDstlink = jsonObject.getString("dstlink");
				mGDTClickid = jsonObject.getString("clickid");
				// The download starts before the tracking URLs are filled and stored.
				downloadApp(mGDTDstlink);
				// 表明转换直接跳AppStore的监测链接
				Map<String, Object> extmap = new HashMap<String, Object>();
				extmap.put("clickid", mGDTClickid);
				// clickid and device parameters are filled into the download start, download end
				// and install URLs, which are then stored together under the link key plus _gdt.
				mGDTdws = BaseTemplate.fillPlaceholders(mGDTdws, extmap,
						DeviceInfoManager.getInstance().getParams(), true);
				mGDTdwe = BaseTemplate.fillPlaceholders(mGDTdwe, extmap,
						DeviceInfoManager.getInstance().getParams(), true);
				mGDTinst = BaseTemplate.fillPlaceholders(mGDTinst, extmap,
						DeviceInfoManager.getInstance().getParams(), true);

				JSONObject trackJson = new JSONObject();
				trackJson.put("dws", mGDTdws);
				trackJson.put("dwe", mGDTdwe);
				trackJson.put("inst", mGDTinst);
				CacheStore.putString(CacheKeys.keyFor(mGDTDstlink) + "_gdt",
						trackJson.toString());
				saveData(mGDTDstlink);
				// 下载后是否转换直接跳AppStore的应用
				CacheStore.putInt(CacheKeys.keyFor(mGDTDstlink), mIso);
			} catch (JSONException e) {
				e.printStackTrace();
			}

		}

		@Override
		public void onFailure(HttpRequest request, Exception error, String content) {
		}

		@Override
		public void onBadResponse(HttpRequest request, int statusCode,
				HttpURLConnection conn) {
		}
	};

	/**
	 * Stores token, slot token and ids as JSON under the url key plus _m9, so the ids can be
	 * looked up later from that URL.
	 */
	private void saveData(String url) {
		JSONObject jsondata = new JSONObject();
		try {
			jsondata.put("token", mToken);
			jsondata.put("sltkn", mSlotToken);
			jsondata.put("agid", mAgid);
			jsondata.put("adid", mCid);
			CacheStore.putString(CacheKeys.keyFor(url) + "_m9", jsondata.toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Carries out a click. Subclasses are notified first, then a GDT ad follows its acttype and
	 * any other ad follows mAdAction. Click trackers are sent by sendClick, not here.
	 */
	protected void adClick() {
		mHandler.sendMessage(mHandler.obtainMessage(MSG_NOTICE_CLICK, null));
		// 走GDT跳转逻辑
		if (mIsGDTAd) {
			// The one recorded point stands for both the down and the up position, passed as a
			// JSON string into the GDT click URL.
			JSONObject position = new JSONObject();
			try {
				position.put("down_x", mClickPointX);
				position.put("up_x", mClickPointX);
				position.put("down_y", mClickPointY);
				position.put("up_y", mClickPointY);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			Map<String, Object> data = new HashMap<String, Object>();
			data.put("position", position.toString());
			String clickUrl = BaseTemplate.fillPlaceholders(mGDTcli, data,
					DeviceInfoManager.getInstance().getParams(), true);
			switch (mGDTClickAction) {
			// For acttype 0 and 18 the filled click URL is opened with the ad's own action;
			// BROWSER also gets mTip, and every other action opens in the named activity.
			case 18:
			case 0:
				switch (mAdAction) {
				case BROWSER:
					ActionManager.getInstance().execute(mAdAction, mContext, null,
							clickUrl, mTip);
					break;
				default:
					ActionManager.getInstance().activityClass = "com.jallatix.android.JallaTixActivity";
					ActionManager.getInstance().execute(mAdAction, mContext, null,
							clickUrl);
					break;
				}

				break;
			case 1:
				// acttype 1 downloads: the first click queues the click URL with mGDTListener to
				// get the link, and later clicks reuse mGDTDstlink.
				mAdAction = DOWNLOAD;
				if (TextUtils.isEmpty(mGDTDstlink)) {
					RequestManager.getInstance().enqueueFlagged(clickUrl,
							mGDTListener, false, true);
				} else {
					downloadApp(mGDTDstlink);
				}
			default:
				break;
			}
			// GDT ads never reach the regular action switch.
			return;
		}
		switch (mAdAction) {
		case LANDPAGE:
			// activityClass is set on the shared ActionManager and stays set for later calls.
			ActionManager.getInstance().activityClass = "com.jallatix.android.JallaTixActivity";
			ActionManager.getInstance().execute(mAdAction, mContext, null,
					mLandingPage);
			break;
		case BROWSER:
			ActionManager.getInstance().execute(mAdAction, mContext, null,
					mLandingPage);
			break;
		case DOWNLOAD:
			downloadApp(mLandingPage);
			break;
		case CALL:
			ActionManager.getInstance().execute(mAdAction, mContext, null,
					mLandingPage, mTip);
			break;
		case SMS:
			ActionManager.getInstance().execute(mAdAction, mContext, null,
					mSmsNumbers, mSmsContent);
			break;
		case DEEPLINK:
			// The deep-link outcome comes back through DeepLinkOpenCallback into
			// sendDeepLinkTrack.
			ActionManager.ActionCallback callback = new DeepLinkOpenCallback();
			ActionManager.getInstance().execute(mAdAction, mContext, callback,
					mOpenType, mLandingPage, mPackageName, mAppScheme, mOpenUrl);
			break;
		default:
			break;

		}
	}

	/**
	 * Acts on the package status for url: it starts the download, tells the user it is already
	 * running, installs a finished file or cleans up an installed package. It also stores the
	 * status in mAdStatus.
	 */
	private void downloadApp(String url) {
		mAdStatus = PackageHelper.checkStatus(mPackageName, url);
		switch (mAdStatus) {
		case PackageHelper.STATUS_TO_DOWNLOAD:
			ActionManager.getInstance().execute(mAdAction, mContext, null,
					url, mPackageName, "");
			break;
		case PackageHelper.STATUS_DOWNLOADING:
			Toast.makeText(mContext, "应用正在下载中...", Toast.LENGTH_SHORT).show();
			break;
		case PackageHelper.STATUS_DOWNLOADED:
			String file = DownloadManager.getInstance().getTask(url).getPath();
			File saveFile = new File(file);
			// A recorded task whose file is gone is downloaded again. A present file is installed
			// only if isValidPackage accepts it, and event 21 or 71 is reported for the two cases.
			if (saveFile.exists() && saveFile.isFile()) {
				if (PackageHelper.isValidPackage(file)) {
					DownloadManager.getInstance().reportEvent(21, mPackageName);
					PackageHelper.install(mPackageName, file);
				} else {
					DownloadManager.getInstance().reportEvent(71, mPackageName);
				}
			} else {
				ActionManager.getInstance().execute(mAdAction, mContext, null,
						url, mPackageName, "");
			}
			break;
		case PackageHelper.STATUS_INSTALLED:
			PackageHelper.init();
			PackageHelper.cleanup(mPackageName);
			break;
		default:
			break;
		}
	}

	/**
	 * Sends each click URL with M1_Track, so the touch position and time stored by the bridge go
	 * along; a non-string entry is skipped.
	 */
	protected void sendClick() {
		SignedSender sender = new SignedSender();
		if (mClick != null) {
			for (int i = 0; i < mClick.length(); i++) {
				String url;
				try {
					url = mClick.getString(i);
					sender.send(url, M1_Track);
				} catch (JSONException e) {
				}
			}
		}
	}

	/**
	 * Returns "" instead of throwing when the key is missing, so absent fields read as empty.
	 */
	protected String getJsonString(JSONObject jsonObject, String key) {
		try {
			return jsonObject.getString(key);
		} catch (JSONException e) {
			return "";
		}
	}

	/**
	 * Returns 0 for a missing or non-numeric value, so absent ids read as 0.
	 */
	protected int getJsonInt(JSONObject jsonObject, String key) {
		try {
			return jsonObject.getInt(key);
		} catch (JSONException e) {
			return 0;
		}
	}

	/**
	 * On failure returns 1 and leaves mIso unchanged.
	 */
	private int getIso(JSONObject json) {
		try {
			mIso = json.getInt("iso");
			return mIso;
		} catch (JSONException e) {
			return 1;
		}
	}

	protected double getJsonDouble(JSONObject jsonObject, String key) {
		try {
			return jsonObject.getDouble(key);
		} catch (JSONException e) {
			return 0;
		}
	}

	/**
	 * Empty hook called last in analyticalDE, after all base fields and M1_Track are set; data may
	 * already carry the downbtn flag.
	 */
	protected void analyticalDECustomize(JSONObject data, String template) {

	}
	
	protected void close() {
		mHandler.sendMessage(mHandler.obtainMessage(MSG_NOTICE_CLOSE));
	}

	/**
	 * Reports the first click as event 2 with the ad ids and the view's mWidth and mHeight; device
	 * values are filled in before data values.
	 */
	protected void sendFirstClick() {
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("event", 2);
		params.put("token", mToken);
		params.put("agid", mAgid);
		params.put("adid", mCid);
		params.put("sltkn", mSlotToken);
		params.put("dist", mDisplayType);
		params.put("cache", mCached);
		params.put("w", mWidth);
		params.put("h", mHeight);
		params.put("post", 1);
		String m1url = "http://track.tracker-host.example/trc/sdk/x.gif?ver=MFC&event={#data.event#}"
				+ "&token={#data.token#}&&agid={#data.agid#}&adid={#data.adid#}&sltkn={#data.sltkn#}"
				+ "&time={#dev.time#}&uid={#dev.uid#}&tag={#data.tag#}&sdkv={#dev.sdkv#}&cdata={#dev.cdata#}"
				+ "&mid={#dev.mid#}&loc={#dev.loc#}&oid={#dev.oid#}&cn={#dev.cn#}&uidt={#dev.uidt#}&oudid="
				+ "&dist={#data.dist#}&cache={#data.cache#}&pid={#dev.pid#}&pos={#data.pos#}&midt={#dev.midt#}"
				+ "&pf={#dev.pf#}&w={#data.w#}&h={#data.h#}&nws={#dev.nws#}&devt={#dev.devt#}&appn={#dev.appn#}&addm=1";
		m1url = BaseTemplate.fillPlaceholders(m1url, "dev", DeviceInfoManager
				.getInstance().getParams(), true);
		String url = BaseTemplate.fillPlaceholders(m1url, "data", params, false);
		RequestManager.getInstance().enqueue(url, null, true);
	}

	/**
	 * Sends the deep-link launch type as event, together with the current ad ids.
	 */
	protected void sendDeepLinkTrack(int launchType) {
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("event", launchType);
		params.put("token", mToken);
		params.put("agid", mAgid);
		params.put("adid", mCid);
		params.put("sltkn", mSlotToken);
		DeepLinkTracker trackTask = new DeepLinkTracker();
		trackTask.track(params);
	}

	/**
	 * Short-key report of the loaded ad, sent when a template download succeeds; its values come
	 * from analyticalDE.
	 */
	protected void sendM0Track() {
		TrackParams params = new TrackParams();
		params.put("i", "7.2.8");
		params.put("a", mToken);
		params.put("c", mSlotToken);
		params.put("e", mDisplayType);
		params.put("f", mDspid); // dsp name
		params.put("g", mCid); // crid
		params.put("h", mAgid); // gpid
		params.put("p", mCamid); // camid
		params.send();
	}

	/**
	 * Parses one ad entry into the fields used by clicks and tracking. token, ad, ad.ext, gp, cam,
	 * dsp_type and the two mon arrays are required: a missing one stops parsing there, keeps the
	 * fields set so far and sends a 5001 notice. Other keys fall back to "" or 0.
	 */
	protected void analyticalDE(JSONObject data, String template) {
		try {
			mToken = data.getString("token");
			JSONObject ad = data.getJSONObject("ad");
			JSONObject ext = ad.getJSONObject("ext");
			mImage = getJsonString(ext, "banner");
			mLandingPage = getJsonString(ad, "lpg");
			mPackageName = getJsonString(ext, "pack");
			mAdAction = getJsonInt(data.getJSONObject("gp"), "act");
			mCamid = getJsonInt(data.getJSONObject("cam"), "camid");
			mDspid = data.getInt("dsp_type");
			// The landing page's iso value is stored under its key for later download handling; a
			// missing iso stores 0.
			CacheStore.putInt(CacheKeys.keyFor(mLandingPage),
					getJsonInt(ext, "iso"));
			switch (mAdAction) {
			case SMS:
				mSmsContent = getJsonString(ext, "smscontent");
				mSmsNumbers = getJsonString(ext, "smsnumbers");
				break;
			case DEEPLINK:
				mAppScheme = getJsonString(data, "AppScheme");
				mOpenType = getJsonString(data, "OpenType");
				mOpenUrl = getJsonString(data, "OpenUrl");
				break;
			}
			mImp = ad.getJSONObject("mon").getJSONArray("imp");
			mClick = ad.getJSONObject("mon").getJSONArray("cli");
			// When a second confirmation is needed, downbtn 1 is set in both ext and data, so a
			// template filled from either one sees it.
			if (ConfigReader.isSecondConfirmNeeded(mContext)) {
				ext.put("downbtn", 1);
				data.put("downbtn", 1);
			}
			// A missing tip clears the default "tip".
			if (getJsonString(ext, "tip").equals("")) {
				mTip = "";
			} else {
				mTip = getJsonString(ext, "tip");
			}
			mAdStatus = PackageHelper.checkStatus(mPackageName, mLandingPage);
			mCid = getJsonInt(ad, "cid");
			mAgid = getJsonInt(data.getJSONObject("gp"), "gid");
			M1_Track.put("token", mToken);
			M1_Track.put("agid", mAgid);
			M1_Track.put("adid", mCid);
			M1_Track.put("sltkn", mSlotToken);
			M1_Track.put("pid", ConfigReader.getPid(mContext));
			M1_Track.put("dist", mDisplayType);
			M1_Track.put("cdata", "");
			M1_Track.put("pos", 0);
			M1_Track.put("cache", mCached);
			M1_Track.put("tag", "");
			analyticalDECustomize(data, template);
		} catch (JSONException e) {
			mHandler.sendMessage(mHandler.obtainMessage(MSG_NOTICE_ERROR,
					"5001"));
		}
	}

	/**
	 * webview的模板装载完成
	 */
	protected void onPageFinished() {

	}

	// controller event
	/**
	 * 资源下载成功回调
	 */
	protected void onDownloadSuccess(String url) {
		// Reached through update() when the template cache finishes; the msg value is kept in
		// mLocalTemp before the M0 report.
		mLocalTemp = url;
		sendM0Track();
	}

	/** 资源下载失败回调 */
	protected void onDownloadFail(String msg, String url) {
		// Notifies subclasses with 5002 and reports it with the url appended when present, so msg
		// "io" with url "a.html" gives "io,url:a.html".
		mHandler.sendMessage(mHandler.obtainMessage(MSG_NOTICE_ERROR,
				"5002:" + msg));
		sendM1Error("5002", mAgid, mCid,
				msg
						+ (TextUtils.isEmpty(url) ? "" : (",url:" + url)));
	}

	/**
	 * 下载模板资源
	 * 
	 * @param templateUrl
	 * @param data
	 */
	protected void downloadTemplate(String templateUrl, JSONObject data) {
		// Keeps the data for subclasses and loads the template under mSlotId, the id that update()
		// uses to recognise the result.
		mAdData = data;
		AdCacheManager.getInstance().loadCache(mSlotId, templateUrl,
				data.toString());
	}

	/**
	 * Closes the web view, removes the children, stops observing the cache and drops queued
	 * messages and callbacks, so no later notice reaches this view.
	 */
	protected void destroyAdView() {
		if (mWebView != null) {
			mWebView.close();
		}
		this.removeAllViews();
		AdCacheManager.getInstance().deleteObserver(this);
		if (mHandler != null) {
			mHandler.removeCallbacksAndMessages(null);
		}
	}

	/**
	 * @param obj
	 *            模块或者插屏实例
	 * @param name
	 *            回调名称
	 * @param params
	 *            参数
	 */
	protected void invokeMethod(Object obj, String name, String params) {
		// Calls a method of that name that takes one String and is declared on obj's own class,
		// private ones included; getDeclaredMethod does not see inherited methods. Any failure is
		// logged and swallowed.
		try {
			Method m = obj.getClass().getDeclaredMethod(name, String.class);
			m.setAccessible(true);
			m.invoke(obj, new Object[] { params });
		} catch (Exception e) {
			ErrorLogger.log(this.getClass(), e);
		}
	}

	/**
	 * @param obj
	 *            模块或者插屏实例
	 * @param name
	 *            回调名称
	 * @param w
	 *            宽
	 * @param h
	 *            高
	 */
	protected void invokeMethod(Object obj, String name, int w, int h) {
		// Same lookup as above for a method taking two ints, called with the given width and
		// height.
		try {
			Method m = obj.getClass().getDeclaredMethod(name, int.class,
					int.class);
			m.setAccessible(true);
			m.invoke(obj, new Object[] { w, h });
		} catch (Exception e) {
			ErrorLogger.log(this.getClass(), e);
		}
	}

	/**
	 * @param obj
	 *            模块或者插屏实例
	 * @param name
	 *            回调名称
	 */
	protected void invokeMethod(Object obj, String name) {
		// Same lookup as above for a method with no parameters.
		try {
			Method m = obj.getClass().getDeclaredMethod(name);
			m.setAccessible(true);
			m.invoke(obj);
		} catch (Exception e) {
			ErrorLogger.log(this.getClass(), e);
		}
	}

	/**
	 * Receives AdCacheManager notices as JSON with token, action, msg and url, and acts only on
	 * those whose token equals mSlotId. Other actions and a missing msg or url are ignored.
	 */
	@Override
	public void update(Observable observable, Object data) {
		JSONObject jsonData = (JSONObject) data;
		if (!jsonData.optString("token", "").equals(mSlotId)) {
			return;
		}
		try {
			String action = jsonData.optString("action", "");
			if (action.equals("downloadSuccess")) {
				onDownloadSuccess(jsonData.getString("msg"));
			} else if (action.equals("downloadFail")) {
				onDownloadFail(jsonData.getString("msg"),
						jsonData.getString("url"));
			}
		} catch (JSONException e) {
		}

	}
}
