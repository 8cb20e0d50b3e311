/*
 * Immutable notice: the constructor sets all nine fields once, and each getter returns one of them
 * unchanged. Nothing here checks type, the two size ratios or delay, so out-of-range values pass
 * straight to whatever displays the notice.
 */
package com.belsano.ui.data;

/**
 * 服务端下发的公告：type 1=文本 2=网址，宽高为屏幕比例，delay 单位秒
 */
public class NBNotify {
    private final int type;
    private final String title;
    private final String content;
    private final String url;
    /**
     * width and height are floats so that fractional screen ratios such as 0.8 can be held.
     */
    private final float width;
    private final float height;
    private final int delay;
    private final String leftBtn;
    private final String rightBtn;

    public NBNotify(int type, String title, String content, String url, float width, float height, int delay, String leftBtn, String rightBtn) {
        this.type = type;
        this.title = title;
        this.content = content;
        this.url = url;
        this.width = width;
        this.height = height;
        this.delay = delay;
        this.leftBtn = leftBtn;
        this.rightBtn = rightBtn;
    }

    public int getType() {
        return type;
    }

    public String getTitle() {
        return title;
    }

    public String getContent() {
        return content;
    }

    public String getUrl() {
        return url;
    }

    public float getWidth() {
        return width;
    }

    public float getHeight() {
        return height;
    }

    public int getDelay() {
        return delay;
    }

    public String getLeftBtn() {
        return leftBtn;
    }

    public String getRightBtn() {
        return rightBtn;
    }
}
