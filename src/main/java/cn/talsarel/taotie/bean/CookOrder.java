package cn.talsarel.taotie.bean;

/**
 * A dish ordered for tonight: the recipe and the family member who ordered it.
 */
public class CookOrder {

	private Cookbook cookbook;
	private User user;

	public CookOrder(Cookbook cookbook, User user) {
		this.cookbook = cookbook;
		this.user = user;
	}

	public Cookbook getCookbook() {
		return cookbook;
	}

	public User getUser() {
		return user;
	}
}
