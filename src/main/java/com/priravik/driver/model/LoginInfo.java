/*
 * Carries the login response: server settings, limits, flags, links, city coordinates and ChatItem
 * lists read from JSON, and passes between Android components as a Parcelable. The Parcel
 * constructor and writeToParcel walk the same field order, with a count before the cities and map
 * arrays, so the two must change together. Only part of the fields go into the parcel: vcd,
 * timestamp, orderRoutes, requests, place and id are not written and come back as 0 or null after
 * a round trip.
 */
package com.priravik.driver.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

/**
 * The four location settings start at -1, but the Parcel constructor replaces them with the
 * parcelled values, so after a round trip they hold whatever the sender had.
 */
public class LoginInfo implements Parcelable {

    @SerializedName("vcd")
    public int vcd;
    @SerializedName("ts")
    public long timestamp;
    /** Заказы маршруты */
    @SerializedName("ordrtl")
    public ChatItem[] orderRoutes;
    /** заявки на рейсы */
    @SerializedName("reqs")
    public ChatItem[] requests;
    /** местоположения */
    @SerializedName("place")
    public int place;
    /** Город входа (не пишется в Parcel) */
    @SerializedName("id")
    public int id;
    /**
     * Период
     */
    @SerializedName("gp")
    public int gpsPeriod = -1;
    /**
     * Дистанция
     */
    @SerializedName("gd")
    public int gpsDistance = -1;
    /**
     * Пауза
     */
    @SerializedName("ltw")
    public int locationTimeWait = -1;
    /**
     * Минимальная дистанция
     */
    @SerializedName("lmr")
    public int locationMinRadius = -1;
    @SerializedName("s")
    public int status;
    @SerializedName("p")
    public int payment;
    /** Текст */
    @SerializedName("t")
    public String text;
    /** Сообщение */
    @SerializedName("m")
    public String message;
    /** Ссылка на страничку */
    @SerializedName("ul")
    public String urlLink;
    /** Ссылка на изображение */
    @SerializedName("ui")
    public String urlImage;
    @SerializedName("ro")
    public int rideOffer;
    @SerializedName("rd")
    public int rideDistance;
    /** выезд */
    @SerializedName("dp")
    public int departure;
    /** бонусов */
    @SerializedName("bs")
    public int bonus;
    /**
     * A single ChatItem written with writeParcelable, which records the object's class, so a
     * ChatChannel comes back as a ChatChannel; null is written and read back as null.
     */
    @SerializedName("req")
    public ChatItem request;
    @SerializedName("ulrp0")
    public int ulrp0;
    /** Запрет на использование чата */
    @SerializedName("chatBan")
    public int chatBan;
    /** Признак пользователя-админа */
    @SerializedName("adm")
    public int admin;
    /** Города */
    @SerializedName("cz")
    public String[] cities;

    /** Признак использования бонусов */
    @SerializedName("b")
    public int bonusFlag;
    /** Контакт */
    @SerializedName("c")
    public String contact;
    /** Владелец аккаунта */
    @SerializedName("o")
    public String owner;
    @SerializedName("pu")
    public int pickup;
    /** Признак начисления бонуса */
    @SerializedName("pb")
    public int paybackFlag;
    @SerializedName("gpsReq")
    public int gpsReq;
    @SerializedName("umi")
    public String userMessageId;
    @SerializedName("uri")
    public String uri;
    /** Ссылка на соглашение */
    @SerializedName("agreementurl")
    public String agreementUrl;
    /** ссылка на фото просмотра */
    @SerializedName("photoreview")
    public String photoReview;
    /** код ссылки на фото просмотра */
    @SerializedName("photoreviewcode")
    public String photoReviewCode;
    /**
     * Карта
     */
    @SerializedName("map")
    public ChatItem[] map;
    @SerializedName("fa")
    public int favorite;
    /** Базовый телефон */
    @SerializedName("basephone")
    public String basePhone;
    /** Координаты базы \ Широта */
    @SerializedName("cityLat")
    public double cityLat;
    /** Координаты базы \ Долгота */
    @SerializedName("cityLon")
    public double cityLon;
    /** Радиус */
    @SerializedName("pointRadius")
    public int pointRadius;

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; a field added, removed or
     * reordered on one side only misaligns every read after it.
     */
    public LoginInfo(Parcel in) {
        status = in.readInt();
        payment = in.readInt();
        this.text = in.readString();
        this.message = in.readString();
        this.urlLink = in.readString();
        this.urlImage = in.readString();
        this.rideOffer = in.readInt();
        this.rideDistance = in.readInt();
        this.departure = in.readInt();
        this.bonus = in.readInt();
        // The class loader of LoginInfo is used to find the ChatItem class named in the parcel.
        this.request = in.readParcelable(this.getClass().getClassLoader());
        this.ulrp0 = in.readInt();
        this.chatBan = in.readInt();
        // gpsDistance comes before gpsPeriod here and in writeToParcel, unlike their declaration
        // order.
        this.gpsDistance = in.readInt();
        this.gpsPeriod = in.readInt();
        this.locationMinRadius = in.readInt();
        this.locationTimeWait = in.readInt();
        this.admin = in.readInt();
        // A count of 0 stands for both a null and an empty cities array, so both come back as
        // null; for example ["A","B"] is written as 2 and then the array, and is rebuilt into a
        // two-slot array.
        int cnt = in.readInt();
        if (cnt > 0) {
            this.cities = new String[cnt];
            // readStringArray fills a preallocated array and expects the stored length to equal
            // its length, which holds because writeStringArray wrote the same cities array whose
            // length was written as cnt.
            in.readStringArray(this.cities);
        }
        this.bonusFlag = in.readInt();
        this.contact = in.readString();
        this.owner = in.readString();
        this.pickup = in.readInt();
        this.paybackFlag = in.readInt();
        this.gpsReq = in.readInt();
        this.userMessageId = in.readString();
        this.uri = in.readString();
        this.agreementUrl = in.readString();
        this.photoReview = in.readString();
        this.photoReviewCode = in.readString();
        // The count is only a marker here: the real length comes from readParcelableArray, and any
        // element that is not a ChatItem leaves a null slot in map.
        if (in.readInt() > 0) {
            Parcelable[] array = in.readParcelableArray(this.getClass().getClassLoader());
            if (array != null && array.length > 0) {
                this.map = new ChatItem[array.length];
                for (int i = 0; i < array.length; ++i) {
                    if (array[i] instanceof ChatItem) {
                        this.map[i] = (ChatItem) array[i];
                    }
                }
            }
        }
        this.favorite = in.readInt();
        this.basePhone = in.readString();
        this.cityLat = in.readDouble();
        this.cityLon = in.readDouble();
        this.pointRadius = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(status);
        dest.writeInt(payment);
        dest.writeString(text);
        dest.writeString(message);
        dest.writeString(urlLink);
        dest.writeString(urlImage);
        dest.writeInt(rideOffer);
        dest.writeInt(rideDistance);
        dest.writeInt(this.departure);
        dest.writeInt(this.bonus);
        dest.writeParcelable(this.request, flags);
        dest.writeInt(this.ulrp0);
        dest.writeInt(this.chatBan);
        dest.writeInt(this.gpsDistance);
        dest.writeInt(this.gpsPeriod);
        dest.writeInt(this.locationMinRadius);
        dest.writeInt(this.locationTimeWait);
        dest.writeInt(this.admin);
        // Null and empty arrays are both written as a bare 0 with no array after it, which is what
        // the reader's cnt > 0 check relies on.
        if (this.cities != null && this.cities.length > 0) {
            dest.writeInt(this.cities.length);
            dest.writeStringArray(this.cities);
        } else {
            dest.writeInt(0);
        }
        dest.writeInt(this.bonusFlag);
        dest.writeString(this.contact);
        dest.writeString(this.owner);
        dest.writeInt(this.pickup);
        dest.writeInt(this.paybackFlag);
        dest.writeInt(this.gpsReq);
        dest.writeString(this.userMessageId);
        dest.writeString(this.uri);
        dest.writeString(this.agreementUrl);
        dest.writeString(this.photoReview);
        dest.writeString(this.photoReviewCode);
        // Same convention as cities: 0 means no array follows; otherwise the length, then the
        // elements, each tagged with its class.
        if (this.map != null && this.map.length > 0) {
            dest.writeInt(this.map.length);
            dest.writeParcelableArray(this.map, flags);
        } else {
            dest.writeInt(0);
        }
        dest.writeInt(this.favorite);
        dest.writeString(this.basePhone);
        dest.writeDouble(this.cityLat);
        dest.writeDouble(this.cityLon);
        dest.writeInt(this.pointRadius);
    }

    public static final Parcelable.Creator<LoginInfo> CREATOR = new Parcelable.Creator<LoginInfo>() {
        public LoginInfo createFromParcel(Parcel source) {
            return new LoginInfo(source);
        }

        public LoginInfo[] newArray(int size) {
            return new LoginInfo[size];
        }
    };
}
