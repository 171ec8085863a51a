package cn.talsarel.taotie.view;

/**
 * A interface that make a View pullable.
 */
public interface Pullable {
    /**
     * Judge the View can be pulled down.
     */
    boolean canPullDown();

    /**
     * Judge the View can be pulled up.
     */
    boolean canPullUp();
}
