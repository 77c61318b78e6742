package android.liqucn.market.model;

import java.util.List;

/**
 * An article row: title, view and comment counts, time, and the icons of the apps it names.
 */
public class Article {
	public String mArticleId;
	public String mArticleTitle;
	public String mPageView;
	public String mCommentcount;
	public String mArticleTime;
	public List<ArticleApp> mApps;

	public static class ArticleApp {
		public String mAppicon;
	}
}
