/*
 * Builds the ad request body: it fills a JSON template with this builder's "data" params and the
 * device's "dev" params, then wraps the result in an envelope whose data field is encrypted. The
 * enterprise flag is derived from ConfigReader's audit check each time a body is built.
 */
package com.jallatix.manager.adconfig;

import android.text.TextUtils;

import com.jallatix.base.app.AppContext;
import com.jallatix.base.security.CryptoUtil;
import com.jallatix.manager.BaseTemplate;
import com.jallatix.manager.config.DeviceInfoManager;

public final class RequestBodyBuilder extends BaseTemplate {
	/**
	 * Left unclosed so size fields and caller fragments can be appended; buildRequestBody adds the
	 * closing brace last.
	 */
	public static String BODY_TEMPLATE = //
	"{\"so\":{#data.so#},"
			+ "\"astype\":{#dev.astype#},"
			+ "\"dist\":{#data.dist#},"
			+ "\"dpiw\":{#dev.sw#}," // 屏幕宽度
			+ "\"dpih\":{#dev.sh#}," // 屏幕高度
			+ "\"admc\":{#data.admc#},"
			+ "\"aid\":{#dev.aid#},"
			+ "\"sltkn\":\"{#data.sltken#}\"," // slotToken:广告位码
			+ "\"cot\":{#data.cot#},"
			+ "\"at\":{#data.actionType#},"
			+ "\"fmt\":\"{#data.fmt#}\"," // 广告展示的格式
			+ "\"density\":{#dev.density#},"
			+ "\"ijb\":{#dev.ijb#}," // 越狱
			+ "\"osv\":\"{#dev.osv#}\"," // os_version:系统版本
			+ "\"devt\":\"{#dev.devt#}\"," // 手机型号
			+ "\"opers\":\"{#dev.opers#}\"," // 运营商
			+ "\"loc\":\"{#dev.loc#}\","
			+ "\"uid\":\"{#dev.d_uid#}\","
			+ "\"uidt\":{#dev.uidt#},"
			+ "\"mid\":\"{#dev.d_mid#}\","
			+ "\"midt\":{#dev.midt#},"
			+ "\"pf\":{#dev.pf#}," // platform
			+ "\"sdkv\":\"{#dev.sdkv#}\"," // sdk版本
			+ "\"appn\":\"{#dev.appn#}\"," // app_name:应用名称
			+ "\"appkey\":\"{#dev.appkey#}\","
			+ "\"language\":\"{#dev.language#}\"," // language
			+ "\"cn\":\"{#dev.cn#}\"," // CONNECTION_NAME:联网方式
			+ "\"oid\":{#dev.oid#},"
			+ "\"clientt\":{#dev.clientt#},"
			+ "\"pid\":\"{#dev.pid#}\","
			+ "\"dfmt\":\"json\"," // 返回的数据格式
			+ "\"kw\":\"\"," // keyWord:关键词
			+ "\"cache\":{#data.cache#}," + "\"hor\":\"{#dev.hor#}\"," + "\"nws\":{#dev.nws#}," + "\"ssid\":\"{#dev.d_ssid#}\","
			+ "\"bssid\":\"{#dev.d_bssid#}\"," + "\"cellid\":\"{#dev.cid#}\"," + "\"is_enterprise\":{#data.is_enterprise#}"
			+ ",\"tag\":{#data.tag#}," + "\"nst\":\"{#data.nst#}\"," + "\"js_ver\":\"2.0.0\"";

	public static String CLOSE_BRACE = "}";

	public static String WIDTH_PART = ",\"w\":{#data.w#}";
	public static String HEIGHT_PART = ",\"h\":{#data.h#}";

	@Override
	protected final void addDefaultParams() {
		super.addDefaultParams();
	}

	/**
	 * nst is raw template text appended before the closing brace, so it must start with a comma to
	 * keep the JSON valid.
	 */
	public final String buildRequestBody(String nst) {
		// Inverse of the audit check: audit required gives 0, otherwise 1.
		put("is_enterprise", ConfigReader.isAuditRequired(AppContext.getContext()) ? 0 : 1);
		String finalTemplate = BODY_TEMPLATE;
		// With both h and w present both parts are added; with only h, just h; otherwise w is
		// added even when no w param exists.
		if (getParams().containsKey("h") && getParams().containsKey("w")) {
			finalTemplate += HEIGHT_PART;
			finalTemplate += WIDTH_PART;
		} else if (getParams().containsKey("h")) {
			finalTemplate += HEIGHT_PART;
		} else {
			finalTemplate += WIDTH_PART;
		}
		// 追加调用方给出的模板片段
		if (!TextUtils.isEmpty(nst))
		{
			finalTemplate += nst;
		}
		finalTemplate += CLOSE_BRACE;
		// Data placeholders are filled before device placeholders.
		String result = fillPlaceholders(
				fillPlaceholders(finalTemplate, "data", getParams(), false),
				"dev", DeviceInfoManager.getInstance().getParams(), false);
		try {
			// enc_index 1 marks an encrypted payload; if encryption throws, the plain JSON is
			// embedded with enc_index 0.
			result = "{\"pv\":18,\"enc_index\":1,\"data\":\"" + CryptoUtil.encrypt(DeviceInfoManager.buildSecret(0), result) + "\"}";
		} catch (Exception e) {
			e.printStackTrace();
			result = "{\"pv\":18,\"enc_index\":0,\"data\":\"" + result + "\"}";
		}
		return result;
	}
}
