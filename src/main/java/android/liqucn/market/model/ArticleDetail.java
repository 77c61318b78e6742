package android.liqucn.market.model;

import android.liqu.market.model.App;

import java.util.List;

public class ArticleDetail {
	public List<App> mRelateApps;
}
