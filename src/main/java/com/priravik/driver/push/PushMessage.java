/*
 * Holds one push message, built either from the Firebase data map or from stored fields, and
 * carries it through broadcasts as a Parcelable. receivedAt and dismissed are transient, so Gson
 * skips them, while params holds the PushParams parsed from the "params" JSON string. The derived
 * getters read params and fall back to defaults when it is null. toUiMessage maps the message onto
 * DialogParams for display.
 */
package com.priravik.driver.push;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.priravik.driver.ui.utils.DialogParams;
import com.priravik.driver.util.ParseFormat;

import java.util.Map;

public class PushMessage implements Parcelable {

    public static final Parcelable.Creator<PushMessage> CREATOR = new Parcelable.Creator<PushMessage>() {
        @Override
        public PushMessage createFromParcel(Parcel source) {
            return new PushMessage(source);
        }

        @Override
        public PushMessage[] newArray(int size) {
            return new PushMessage[size];
        }
    };

    /**
     * The field order mirrors writeToParcel, and params is read with readValue using the
     * PushParams class loader.
     */
    private PushMessage(Parcel in) {
        messageId = in.readString();
        text = in.readString();
        orderId = in.readString();
        messageType = in.readString();
        params = (PushParams)in.readValue(PushParams.class.getClassLoader());
        receivedAt = in.readLong();
        dismissed = in.readByte() != 0;
    }

    @SerializedName("messageid")
    private String messageId;

    @SerializedName("message")
    private String text;

    @SerializedName("orderid")
    private String orderId;

    @SerializedName("messagetype")
    private String messageType;

    @SerializedName("params")
    private PushParams params;

    private transient long receivedAt;

    private transient boolean dismissed = false;

    public PushMessage(String messageId,
                       long receivedAt,
                       String text,
                       String orderId,
                       String messageType,
                       PushParams params,
                       boolean dismissed) {

        this.messageId = messageId;
        this.text = text;
        this.orderId = orderId;
        this.messageType = messageType;
        this.params = params;
        this.receivedAt = receivedAt;
        this.dismissed = dismissed;
    }

    /**
     * receivedAt is set to the current time, so expiry counts from arrival on this device; a
     * missing or unparsable "params" string leaves params null.
     */
    PushMessage(Map<String, String> data) {

        messageId = data.get("messageid");
        text = data.get("message");
        messageType = data.get("messagetype");
        orderId = data.get("orderid");
        params = PushParams.fromJson(data.get("params"));
        dismissed = false;
        receivedAt = System.currentTimeMillis();
    }

    public String getMessageId() {
        return messageId;
    }

    public void setDismissed(boolean dismissed) {
        this.dismissed = dismissed;
    }

    public String getText() {
        return text;
    }

    public String getOrderId() {
        return orderId;
    }

    public String getMessageType() {
        return messageType;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(messageId);
        dest.writeString(text);
        dest.writeString(orderId);
        dest.writeString(messageType);
        dest.writeValue(params);
        dest.writeLong(receivedAt);
        dest.writeByte((byte)(dismissed ? 1 : 0));
    }

    public PushParams getParams() {
        return params;
    }

    public String getParamsJson() {
        // A new Gson is created on each call, and it serializes params with the same short JSON
        // keys it was parsed from.
        return params == null ? null : (new Gson()).toJson(params);
    }

    public int getTimeToLive() {
        return params == null ? 0 : params.timeToLive;
    }

    public int getNotifyMode() {
        return params == null ? 0 : params.notifyMode;
    }

    public boolean isDriverAction() {
        return params != null && params.driverFlag == 1;
    }

    public String getData() {
        return params == null ? null : params.data;
    }

    public boolean isInvalid() {
        // A message is invalid when it has no id or has been dismissed.
        return TextUtils.isEmpty(messageId) || dismissed;
    }

    public long getReceivedAt() {
        return receivedAt;
    }

    public String getFormattedTime() {
        return ParseFormat.formatTimestamp(receivedAt);
    }

    public boolean isExpired() {
        // The TTL is in seconds, and 0 never expires. For example, ttl 60 expires once more than
        // 60000 ms have passed since receivedAt.
        return getTimeToLive() > 0 && (System.currentTimeMillis() - receivedAt) > getTimeToLive() * 1000;
    }

    public DialogParams toUiMessage() {
        final DialogParams msg = new DialogParams();
        // buttonStyle is chosen by message type: 2 and 3 for the DRV_PREDV types, 5 for DELETE, 6
        // for DELETE_ALL and 4 for anything else.
        if("DRV_PREDV1".equals(messageType))
            msg.buttonStyle = 2;
        else if("DRV_PREDV2".equals(messageType))
            msg.buttonStyle = 3;
        else if ("DELETE".equals(messageType))
            msg.buttonStyle = 5;
        else if ("DELETE_ALL".equals(messageType))
            msg.buttonStyle = 6;
        else
            msg.buttonStyle = 4;
        // The DialogParams fields are reused. title carries the message id and negativeText the
        // text. type carries the TTL, delayMillis the receive time and tag the params data.
        // cancelable follows isDriverAction.
        msg.title = messageId;
        msg.negativeText = text;
        msg.subtitle = orderId;
        msg.showClose = true;
        msg.type = getTimeToLive();
        msg.delayMillis = receivedAt;
        msg.cancelable = isDriverAction();
        msg.tag = getData();
        return msg;
    }
}
