/*
 * Converts JSON response bodies into model objects through JsonUtil, using Gson TypeToken
 * subclasses to keep element types for list results. Parse failures are caught and logged with the
 * raw text, and the method returns null or whatever was assigned before the failure instead of
 * throwing. Several parsers retry once after deleting every ,"" sequence from the text. App, ring
 * and patch results are then post-processed so each item's byte size also gets display text from
 * FileUtil.formatFileSize.
 */
package com.android.apktouch.api;

import android.liqu.market.model.App;
import android.liqu.market.model.AppDetail;
import android.liqu.market.model.AppListWrapper;
import android.liqu.market.model.Banner;
import android.liqu.market.model.Category;
import android.liqu.market.model.CategoryList;
import android.liqu.market.model.CommentListWrapper;
import android.liqu.market.model.Config;
import android.liqu.market.model.Gift;
import android.liqu.market.model.GiftCode;
import android.liqu.market.model.GiftListWrapper;
import android.liqu.market.model.Patch;
import android.liqu.market.model.Push;
import android.liqu.market.model.Ring;
import android.liqu.market.model.RingListWrapper;
import android.liqu.market.model.SearchHot;
import android.liqu.market.model.States;
import android.liqu.market.model.SubjectDetail;
import android.liqu.market.model.SubjectListWrapper;
import android.liqu.market.model.Update;
import android.liqu.market.model.UserState;
import android.liqucn.market.model.AnswerList;
import android.liqucn.market.model.ArticleComment;
import android.liqucn.market.model.ArticleCommentList;
import android.liqucn.market.model.ArticleDetail;
import android.liqucn.market.model.ArticleListWrapper;
import android.liqucn.market.model.AskDetail;
import android.liqucn.market.model.AskListWrapper;
import android.liqucn.market.model.AskMsgListWrapper;
import android.liqucn.market.model.CpApp;
import android.liqucn.market.model.GuessCategory;
import android.liqucn.market.model.HomeHotKeyword;
import android.liqucn.market.model.Label;
import android.liqucn.market.model.State;
import android.liqucn.market.model.UserInfo;
import android.liqucn.util.FileUtil;
import android.liqucn.util.JsonUtil;
import android.liqucn.util.LQLog;

import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

public final class ApiResponse {

	public static List<Label> getLabelList(String json) {
		try {
			// The anonymous TypeToken subclass captures ArrayList<Label> at runtime, which a plain
			// class literal cannot express because of generic erasure. Any Throwable is logged and
			// turned into a null result.
			return JsonUtil.fromJsonToList(json, new TypeToken<ArrayList<Label>>() {
			}.getType());
		} catch (Throwable e) {
			LQLog.logW("parse json error:" + json);
			LQLog.logE(e.getMessage(), e);
			return null;
		}
	}

	public static HomeHotKeyword getHomeHotKeyword(String json) {
		try {
			// Single-object parsers like this one return the JsonUtil result directly, so a parse
			// failure yields null and never a partly filled object.
			return JsonUtil.fromJson(json, HomeHotKeyword.class);
		} catch (Throwable e) {
			LQLog.logW("parse json error:" + json);
			LQLog.logE(e.getMessage(), e);
			return null;
		}
	}

	public static List<String> getSearchSuggestList(String json) {
		try {
			return JsonUtil.fromJsonToList(json, new TypeToken<ArrayList<String>>() {
			}.getType());
		} catch (Throwable e) {
			LQLog.logW("parse json error:" + json);
			LQLog.logE(e.getMessage(), e);
			return null;
		}
	}

	public static CategoryList getCategoryEntyList(String json) {
		try {
			return JsonUtil.fromJson(json, CategoryList.class);
		} catch (Throwable e) {
			LQLog.logW("parse json error:" + json);
			LQLog.logE(e.getMessage(), e);
			return null;
		}
	}

	public static List<Banner> getBannerList(String json) {
		try {
			return JsonUtil.fromJsonToList(json, new TypeToken<ArrayList<Banner>>() {
			}.getType());
		} catch (Throwable e) {
			LQLog.logW("parse json error:" + json);
			LQLog.logE(e.getMessage(), e);
			return null;
		}
	}

	public static AppListWrapper getAppList(String json) {
		AppListWrapper listWrapper = null;
		try {
			// The cleaned parse is immediately replaced by a parse of the unmodified text, so the
			// kept result comes from the raw json unless one of these calls throws.
			listWrapper = JsonUtil.fromJson(json.replaceAll(",\"\"", ""), AppListWrapper.class);
			listWrapper = JsonUtil.fromJson(json, AppListWrapper.class);
			processAppList(listWrapper);
		} catch (Exception e) {
			LQLog.logW("解析出错，抛出异常");
			LQLog.logW("parse json error:" + json);
			LQLog.logE(e.getMessage(), e);
			try {
				// The retry removes every literal ,"" sequence, which drops empty-string array
				// elements: ["a",""] becomes ["a"]. Only Exception is caught, so an Error escapes.
				// If the retry also fails, listWrapper keeps the last value assigned to it.
				listWrapper = JsonUtil.fromJson(json.replaceAll(",\"\"", ""), AppListWrapper.class);
				processAppList(listWrapper);
			} catch (Exception t) {
				t.printStackTrace();
			}

		}
		return listWrapper;
	}

	public static ArticleListWrapper getArticleList(String json) {
		ArticleListWrapper listWrapper = null;
		try {
			listWrapper = JsonUtil.fromJson(json, ArticleListWrapper.class);
		} catch (Exception e) {
			LQLog.logW("解析出错，抛出异常");
			LQLog.logW("parse json error:" + json);
			LQLog.logE(e.getMessage(), e);
			try {
				// This is the same cleanup retry as getAppList but without size formatting; a
				// failed retry leaves null.
				listWrapper = JsonUtil.fromJson(json.replaceAll(",\"\"", ""), ArticleListWrapper.class);
			} catch (Exception t) {
				t.printStackTrace();
			}

		}
		return listWrapper;
	}

	public static AskMsgListWrapper getMyMsgList(String json) {
		AskMsgListWrapper listWrapper = null;
		try {
			listWrapper = JsonUtil.fromJson(json, AskMsgListWrapper.class);
		} catch (Exception e) {
			LQLog.logW("解析出错，抛出异常");
			LQLog.logW("parse json error:" + json);
			LQLog.logE(e.getMessage(), e);
			try {
				listWrapper = JsonUtil.fromJson(json.replaceAll(",\"\"", ""), AskMsgListWrapper.class);
			} catch (Exception t) {
				t.printStackTrace();
			}

		}
		return listWrapper;
	}

	public static AskListWrapper getAskList(String json) {
		AskListWrapper listWrapper = null;
		try {
			listWrapper = JsonUtil.fromJson(json, AskListWrapper.class);
		} catch (Exception e) {
			LQLog.logW("解析出错，抛出异常");
			LQLog.logW("parse json error:" + json);
			LQLog.logE(e.getMessage(), e);
			try {
				listWrapper = JsonUtil.fromJson(json.replaceAll(",\"\"", ""), AskListWrapper.class);
			} catch (Exception t) {
				t.printStackTrace();
			}

		}
		return listWrapper;
	}

	public static CpApp getCpAppList(String json) {
		CpApp cpApp = null;
		try {
			cpApp = JsonUtil.fromJson(json, CpApp.class);
			// A null parse result throws here, which sends control to the retry. If that also
			// fails, the method returns whatever cpApp holds, possibly null.
			processCpAppList(cpApp.mApps);
		} catch (Exception e) {
			LQLog.logW("解析出错，抛出异常");
			LQLog.logW("parse json error:" + json);
			LQLog.logE(e.getMessage(), e);
			try {
				cpApp = JsonUtil.fromJson(json.replaceAll(",\"\"", ""), CpApp.class);
				processCpAppList(cpApp.mApps);
			} catch (Exception t) {
				t.printStackTrace();
			}
		}

		return cpApp;
	}

	/**
	 * Fills mSizeText for each app in the wrapper. A null wrapper or list is ignored, and null
	 * entries are skipped by processApp.
	 */
	private static void processAppList(AppListWrapper appList) {
		if (appList == null || appList.mAppList == null) {
			return;
		}
		for (App app : appList.mAppList) {
			processApp(app);
		}
	}

	private static void processCpAppList(List<App> applist) {
		if (applist == null) {
			return;
		}
		for (App app : applist) {
			processApp(app);
		}
	}

	private static void processApp(App app) {
		if (app == null) {
			return;
		}
		// formatFileSize turns the numeric mSize into display text; mSize itself is left
		// unchanged.
		app.mSizeText = FileUtil.formatFileSize(app.mSize);
	}

	public static AppDetail getAppDetail(String json) {
		try {
			AppDetail appDetail = JsonUtil.fromJson(json, AppDetail.class);
			// AppDetail is accepted where an App is expected, so a detail gets the same size text
			// as list items.
			processApp(appDetail);
			return appDetail;
		} catch (Throwable e) {
			LQLog.logW("parse json error:" + json);
			LQLog.logE(e.getMessage(), e);
			return null;
		}
	}

	public static AskDetail getAskDetail(String json) {
		try {
			return JsonUtil.fromJson(json, AskDetail.class);
		} catch (Throwable e) {
			LQLog.logW("parse json error:" + json);
			LQLog.logE(e.getMessage(), e);
			return null;
		}
	}

	public static ArticleDetail getArticleDetail(String json) {
		try {
			ArticleDetail detail = JsonUtil.fromJson(json, ArticleDetail.class);
			// A null detail fails here and is reported like a parse error, giving null. A null
			// mRelateApps is skipped.
			processCpAppList(detail.mRelateApps);
			return detail;
		} catch (Throwable e) {
			LQLog.logW("parse json error:" + json);
			LQLog.logE(e.getMessage(), e);
			return null;
		}
	}

	public static AnswerList getAnswerList(String json) {
		try {
			return JsonUtil.fromJson(json, AnswerList.class);
		} catch (Throwable e) {
			LQLog.logW("parse json error:" + json);
			LQLog.logE(e.getMessage(), e);
			return null;
		}
	}

	public static ArticleCommentList getArticleCommentList(String json) {
		try {
			return JsonUtil.fromJson(json, ArticleCommentList.class);
		} catch (Throwable e) {
			LQLog.logW("parse json error:" + json);
			LQLog.logE(e.getMessage(), e);
			return null;
		}
	}

	public static ArticleComment getCommentDetial(String json) {
		try {
			return JsonUtil.fromJson(json, ArticleComment.class);
		} catch (Throwable e) {
			LQLog.logW("parse json error:" + json);
			LQLog.logE(e.getMessage(), e);
			return null;
		}
	}

	public static CommentListWrapper getCommentList(String json) {
		try {
			return JsonUtil.fromJson(json, CommentListWrapper.class);
		} catch (Throwable e) {
			LQLog.logW("parse json error:" + json);
			LQLog.logE(e.getMessage(), e);
			return null;
		}
	}

	public static States getStates(String json) {
		try {
			return JsonUtil.fromJson(json, States.class);
		} catch (Throwable e) {
			LQLog.logW("parse json error:" + json);
			LQLog.logE(e.getMessage(), e);
			return null;
		}
	}

	/**
	 * Parses a UserState exactly as getCode does; the two methods differ only in name.
	 */
	public static UserState getUserId(String json) {
		try {
			return JsonUtil.fromJson(json, UserState.class);
		} catch (Throwable e) {
			LQLog.logW("parse json error:" + json);
			LQLog.logE(e.getMessage(), e);
			return null;
		}
	}

	public static UserState getCode(String json) {
		try {
			return JsonUtil.fromJson(json, UserState.class);
		} catch (Throwable e) {
			LQLog.logW("parse json error:" + json);
			LQLog.logE(e.getMessage(), e);
			return null;
		}
	}

	public static UserInfo getUserInfo(String json) {
		try {
			return JsonUtil.fromJson(json, UserInfo.class);
		} catch (Throwable e) {
			LQLog.logW("parse json error:" + json);
			LQLog.logE(e.getMessage(), e);
			return null;
		}
	}

	public static State getState(String json) {
		try {
			return JsonUtil.fromJson(json, State.class);
		} catch (Throwable e) {
			LQLog.logW("parse json error:" + json);
			LQLog.logE(e.getMessage(), e);
			return null;
		}
	}

	public static List<Category> getCategoryList(String json) {
		try {
			return JsonUtil.fromJsonToList(json, new TypeToken<ArrayList<Category>>() {
			}.getType());
		} catch (Throwable e) {
			LQLog.logW("parse json error:" + json);
			LQLog.logE(e.getMessage(), e);
			return null;
		}
	}

	public static SearchHot getSearchHot(String json) {
		try {
			return JsonUtil.fromJson(json, SearchHot.class);
		} catch (Throwable e) {
			LQLog.logW("parse json error:" + json);
			LQLog.logE(e.getMessage(), e);
			return null;
		}
	}

	public static RingListWrapper getRingList(String json) {
		try {
			// Size text is filled before returning, so an exception during processing, such as one
			// from a null ring entry, makes the whole method return null.
			RingListWrapper listWrapper = JsonUtil.fromJson(json, RingListWrapper.class);
			processRingList(listWrapper);
			return listWrapper;
		} catch (Throwable e) {
			LQLog.logW("parse json error:" + json);
			LQLog.logE(e.getMessage(), e);
			return null;
		}
	}

	private static void processRingList(RingListWrapper ringList) {
		if (ringList == null || ringList.mRingList == null) {
			return;
		}
		for (Ring ring : ringList.mRingList) {
			// Unlike processApp, there is no null check for each entry.
			ring.mSizeText = FileUtil.formatFileSize(ring.mSize);
		}
	}

	public static Update getClientUpdate(String json) {
		try {
			return JsonUtil.fromJson(json, Update.class);
		} catch (Throwable e) {
			LQLog.logW("parse json error:" + json);
			LQLog.logE(e.getMessage(), e);
			return null;
		}
	}

	/**
	 * From here on, several parsers assign the result before any processing and return the
	 * variable. A failure after parsing therefore still returns the parsed object.
	 */
	public static SubjectListWrapper getSubjectList(String json) {
		SubjectListWrapper listWrapper = null;
		try {
			listWrapper = JsonUtil.fromJson(json, SubjectListWrapper.class);
		} catch (Throwable e) {
			LQLog.logW("parse json error:" + json);
			LQLog.logE(e.getMessage(), e);
		}
		return listWrapper;
	}

	public static SubjectDetail getSubjectDetail(String json) {
		SubjectDetail subjectDetail = null;
		try {
			subjectDetail = JsonUtil.fromJson(json, SubjectDetail.class);
			// A null subjectDetail throws here and is caught, giving null. A failure inside the
			// loop still returns the parsed detail with only the earlier apps formatted.
			if (subjectDetail.mAppList != null) {
				for (App app : subjectDetail.mAppList) {
					processApp(app);
				}
			}
		} catch (Throwable e) {
			LQLog.logW("parse json error:" + json);
			LQLog.logE(e.getMessage(), e);
		}
		return subjectDetail;
	}

	public static GiftListWrapper getGiftList(String json) {
		GiftListWrapper listWrapper = null;
		try {
			listWrapper = JsonUtil.fromJson(json, GiftListWrapper.class);
		} catch (Throwable e) {
			LQLog.logW("parse json error:" + json);
			LQLog.logE(e.getMessage(), e);
		}
		return listWrapper;
	}

	public static Gift getGift(String json) {
		Gift gift = null;
		try {
			gift = JsonUtil.fromJson(json, Gift.class);
		} catch (Throwable e) {
			LQLog.logW("parse json error:" + json);
			LQLog.logE(e.getMessage(), e);
		}
		return gift;
	}

	public static GiftCode getGiftCode(String json) {
		GiftCode giftCode = null;
		try {
			giftCode = JsonUtil.fromJson(json, GiftCode.class);
		} catch (Throwable e) {
			LQLog.logW("parse json error:" + json);
			LQLog.logE(e.getMessage(), e);
		}
		return giftCode;
	}

	public static GuessCategory getGuessTags(String json) {
		GuessCategory guessCategory = null;
		try {
			guessCategory = JsonUtil.fromJson(json, GuessCategory.class);
		} catch (Throwable e) {
			LQLog.logW("parse json error:" + json);
			LQLog.logE(e.getMessage(), e);
			try {
				// Same ,"" cleanup retry as the list parsers; a failing retry is only printed and
				// leaves null.
				guessCategory = JsonUtil.fromJson(json.replaceAll(",\"\"", ""), GuessCategory.class);
			} catch (Exception t) {
				t.printStackTrace();
			}
		}
		return guessCategory;
	}

	public static List<Patch> getPatchList(String json) {
		List<Patch> patchList = null;
		try {
			patchList = JsonUtil.fromJsonToList(json, new TypeToken<ArrayList<Patch>>() {
			}.getType());
			// Both mNewSize and mSize get display text. If an entry is null, the exception is
			// caught and the list is returned with the earlier entries already formatted.
			if (patchList != null) {
				for (Patch patch : patchList) {
					patch.mNewSizeText = FileUtil.formatFileSize(patch.mNewSize);
					patch.mSizeText = FileUtil.formatFileSize(patch.mSize);
				}
			}
		} catch (Throwable e) {
			LQLog.logW("parse json error:" + json);
			LQLog.logE(e.getMessage(), e);
		}
		return patchList;
	}

	/**
	 * Parses a push message body; on failure the method returns null.
	 */
	public static Push getPush(String data) {
        Push push = null;

		try {
            push = JsonUtil.fromJson(data, Push.class);
		} catch (Throwable e) {
			LQLog.logW("parse json error:" + data);
			LQLog.logE(e.getMessage(), e);
		}
		return push;
	}

	public static Config getConfig(String json) {
		Config config = null;
		try {
			config = JsonUtil.fromJson(json, Config.class);
		} catch (Throwable e) {
			LQLog.logW("parse json error:" + json);
			LQLog.logE(e.getMessage(), e);
		}
		return config;
	}

}
