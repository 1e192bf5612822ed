/*
 * Result of one version check: status, link, title, description and display mode, with strings
 * defaulting to empty and ints to zero.
 */
package cn.solrelin.checkversion.item;

public class UpdateItem {
	private String link = "";
	private int status;			// 0 无更新, 1 有更新, 2 推荐, 3 侵权警告, 4 强制更新, 5 提示评论
	private String description = "";
	private String title = "";
	private int display;		// 推荐形式

	public String getLink() {
		return link;
	}
	public void setLink(String link) {
		this.link = link;
	}
	public int getStatus() {
		return status;
	}
	/**
	 * No range check: a status outside 0 to 5 is kept as given.
	 */
	public void setStatus(int status) {
		this.status = status;
	}
	public String getDescription() {
		return description;
	}
	public void setDescription(String description) {
		this.description = description;
	}
	public String getTitle() {
		return title;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	public int getDisplay() {
		return display;
	}
	public void setDisplay(int display) {
		this.display = display;
	}
}
