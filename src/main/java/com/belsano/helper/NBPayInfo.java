/*
 * Carries one game order into pay: the game's own order id, the amount in fen, the goods' id, name
 * and description, and two free extra strings.
 */
package com.belsano.helper;

/**
 * 游戏传入的订单信息，金额单位为分
 */
public class NBPayInfo {
    private String cpOrderId;
    /**
     * In fen, so 600 means 6.00; setOrderAmount is the only setter, so every other field stays as
     * the constructor set it.
     */
    private int orderAmount;
    private String goodsId;
    private String goodsName;
    private String goodsDesc;
    private String cpExtra;
    private String sdkExtra;

    public NBPayInfo(String cpOrderId, int orderAmount, String goodsId, String goodsName, String goodsDesc, String cpExtra, String sdkExtra) {
        this.cpOrderId = cpOrderId;
        this.orderAmount = orderAmount;
        this.goodsId = goodsId;
        this.goodsName = goodsName;
        this.goodsDesc = goodsDesc;
        this.cpExtra = cpExtra;
        this.sdkExtra = sdkExtra;
    }

    public String getCpOrderId() {
        return cpOrderId;
    }

    public int getOrderAmount() {
        return orderAmount;
    }

    public void setOrderAmount(int orderAmount) {
        this.orderAmount = orderAmount;
    }

    public String getGoodsId() {
        return goodsId;
    }

    public String getGoodsName() {
        return goodsName;
    }

    public String getGoodsDesc() {
        return goodsDesc;
    }

    public String getCpExtra() {
        return cpExtra;
    }

    public String getSdkExtra() {
        return sdkExtra;
    }

    @Override
    public String toString() {
        // Prints every field, with null values shown as null, so one log line shows the whole
        // order.
        return "NBPayInfo{cpOrderId=" + cpOrderId + ", orderAmount=" + orderAmount + ", goodsId=" + goodsId
                + ", goodsName=" + goodsName + ", goodsDesc=" + goodsDesc + ", cpExtra=" + cpExtra + ", sdkExtra=" + sdkExtra + "}";
    }
}
