/*
 * Describes one file attachment exchanged with the server through Gson, plus local state
 * (sortOrder, rank, counter, title, selected) and raw bytes for an image and extra data. It passes
 * between Android components as a Parcel: the Parcel constructor reads the fields in the same
 * order writeToParcel writes them, and each byte array is preceded by its length, or -1 for null.
 * copy and clone build a new instance that shares strings and byte arrays but has its own selected
 * flag. Both copy and the Parcel round trip carry every field except counter and title.
 */
package com.priravik.driver.model;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;

import java.io.ByteArrayOutputStream;
import java.util.concurrent.atomic.AtomicBoolean;

public class Attachment implements Parcelable {
	public final static Parcelable.Creator<Attachment> CREATOR = new Parcelable.Creator<Attachment>() {
		@Override
		public Attachment createFromParcel(Parcel in) {
			return new Attachment(in);
		}

		@Override
		public Attachment[] newArray(int size) {
			return new Attachment[size];
		}
	};

	public int sortOrder = 0;
	public int rank = 0;
	public int counter = 0;
	public String title;

	/**
	 * An AtomicBoolean so the flag can be flipped through a shared reference; it is parcelled as a
	 * Serializable.
	 */
	public AtomicBoolean selected = new AtomicBoolean();

	@SerializedName( "Status" ) public String status;
	@SerializedName( "Delete" ) public int deleteFlag;
	@SerializedName( "CommentAvailable" ) public int commentAvailable;
	@SerializedName( "Comment" ) public String comment;
	@SerializedName( "FileComment" ) public String fileComment;
	@SerializedName( "Date" ) public String date;

	@SerializedName( "Guid" ) public String guid;
	@SerializedName( "GuidPreview" ) public String guidPreview;
	@SerializedName( "Code" ) public String code;
	@SerializedName( "TypeId" ) public String typeId;
	@SerializedName( "TypeName" ) public String typeName;

	/**
	 * Boxed so a missing value stays null; writeValue and readValue keep null distinct from a
	 * number.
	 */
	@SerializedName( "Width" ) public Integer width;
	@SerializedName( "Height" ) public Integer height;

	public byte[] imageBytes;
    public byte[] extraBytes;

	public Attachment() {
	}

	public Attachment(Parcel parcel) {
		status = parcel.readString();
		deleteFlag = parcel.readInt();
		commentAvailable = parcel.readInt();
		comment = parcel.readString();
		fileComment = parcel.readString();
		date = parcel.readString();

		guid = parcel.readString();
		guidPreview = parcel.readString();
		code = parcel.readString();
		typeId = parcel.readString();
		typeName = parcel.readString();

		width = (Integer) parcel.readValue( Integer.class.getClassLoader() );
		height = (Integer) parcel.readValue( Integer.class.getClassLoader() );

		sortOrder = parcel.readInt();
		rank = parcel.readInt();
		// readSerializable yields a new AtomicBoolean, not the sender's object.
		selected = (AtomicBoolean) parcel.readSerializable();

		// The length prefix sizes the buffer before readByteArray, which needs an array of exactly
		// the written length, e.g. 3 then three bytes; -1 means the array was null.
		int length = parcel.readInt();
		if ( length != -1 ) {
			imageBytes = new byte[length];
			parcel.readByteArray( imageBytes );
		}

        length = parcel.readInt();
        if ( length != -1 ) {
            extraBytes = new byte[length];
            parcel.readByteArray( extraBytes );
        }
	}

	/**
	 * Compresses the bitmap as PNG, which is lossless and ignores the quality value, and replaces
	 * any earlier imageBytes.
	 */
	public void setImage(Bitmap bitmap) {
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		bitmap.compress( Bitmap.CompressFormat.PNG, 100, stream );
		imageBytes = stream.toByteArray();
	}

	/**
	 * True for both a null and an empty guid.
	 */
	public boolean isGuidEmpty() {
		return TextUtils.isEmpty( guid );
	}

	/**
	 * Shallow copy: byte arrays are shared, so changing their contents in place affects both
	 * instances; only selected gets a fresh object.
	 */
	public Attachment copy() {
		Attachment copy = new Attachment();
		copy.selected.set( selected.get() );
		copy.status = status;
		copy.commentAvailable = commentAvailable;
		copy.deleteFlag = deleteFlag;
		copy.comment = comment;
		copy.fileComment = fileComment;
		copy.date = date;
		copy.guid = guid;
		copy.guidPreview = guidPreview;
		copy.code = code;
		copy.typeId = typeId;
		copy.typeName = typeName;
		copy.width = width;
		copy.height = height;
		copy.sortOrder = sortOrder;
		copy.rank = rank;
		copy.imageBytes = imageBytes;
		copy.extraBytes = extraBytes;
		return copy;
	}

	/**
	 * Delegates to copy rather than Object.clone, so no CloneNotSupportedException can arise.
	 */
	@Override
	public Object clone() {
		return copy();
	}

	/*
	*	PARCELABLE IMPLEMENTATION
	*/

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel parcel, int flags) {
		parcel.writeString( status );
		parcel.writeInt( deleteFlag );
		parcel.writeInt( commentAvailable );
		parcel.writeString( comment );
		parcel.writeString( fileComment );
		parcel.writeString( date );

		parcel.writeString( guid );
		parcel.writeString( guidPreview );
		parcel.writeString( code );
		parcel.writeString( typeId );
		parcel.writeString( typeName );

		parcel.writeValue( width );
		parcel.writeValue( height );

		parcel.writeInt( sortOrder );
		parcel.writeInt( rank );
		parcel.writeSerializable( selected );

		// -1 stands for a null array and is what the Parcel constructor checks for.
		if ( imageBytes != null ) {
			parcel.writeInt( imageBytes.length );
			parcel.writeByteArray( imageBytes );
		} else
			parcel.writeInt( -1 );

        if ( extraBytes != null ) {
            parcel.writeInt( extraBytes.length );
            parcel.writeByteArray( extraBytes );
        } else
            parcel.writeInt( -1 );
	}
}
