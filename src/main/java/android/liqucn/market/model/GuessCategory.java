/*
 * Gson model holding two lists of channel items read from the "tags_guess" and "tags_back" JSON
 * keys.
 */
package android.liqucn.market.model;

import android.liqu.market.model.IItem;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class GuessCategory implements IItem{

	private static final long serialVersionUID = 1L;
	@SerializedName("tags_guess")
	public List<ChannelItem> mGuessTags;// 猜你喜欢分类   
	@SerializedName("tags_back")
	public List<ChannelItem> mBackTags;
	
}
