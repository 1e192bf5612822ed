/*
 * Plain holder for one promotion entry. String fields start as empty strings and the four ints as
 * zero, and every setter stores its argument without checks. The tests show RssKeywordParser
 * filling these from the version-check XML.
 */
package cn.solrelin.checkversion.item;

public class PromotionItem {
	private String title = "";
	private String link = "";
	private String description = "";	// 推荐页面 html
	/**
	 * width, height, x and y are stored as given, with no unit conversion or range check; the
	 * parser test reads y as 30 straight from the XML.
	 */
	private int width;
	private int height;
	private int x;
	private int y;
	private String store = "";			// 跳转时通知的地址

	public String getTitle() {
		return title;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	public String getLink() {
		return link;
	}
	public void setLink(String link) {
		this.link = link;
	}
	public String getDescription() {
		return description;
	}
	public void setDescription(String description) {
		this.description = description;
	}
	public int getWidth() {
		return width;
	}
	public void setWidth(int width) {
		this.width = width;
	}
	public int getHeight() {
		return height;
	}
	public void setHeight(int height) {
		this.height = height;
	}
	public int getX() {
		return x;
	}
	public void setX(int x) {
		this.x = x;
	}
	public int getY() {
		return y;
	}
	public void setY(int y) {
		this.y = y;
	}
	public String getStore() {
		return store;
	}
	public void setStore(String store) {
		this.store = store;
	}
}
