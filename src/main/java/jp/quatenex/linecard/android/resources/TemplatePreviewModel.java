/*
 * Holds one template's entry in the card selection list: seven persistent attributes plus flags
 * for download progress and new arrival that live only in memory. The persistent attributes are
 * written to and read from a Parcel in one fixed order, and equals and hashCode compare exactly
 * these seven. Because the progress, queued and new-arrival flags are neither parcelled nor
 * compared, two models that differ only in those flags are equal, and a model rebuilt through
 * CREATOR starts with progress 0, not queued and not newly arrived.
 */
package jp.quatenex.linecard.android.resources;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Model class representing a template preview in the card selection list
 */
public class TemplatePreviewModel implements Parcelable{

	/**
	 * Constants for specifying custom field of resource manifest payload
	 */
	public static final String FIELD_DISCRIPTOR_NAME = "$data";

	/**
	 * Constant for naming template model extra in intent
	 */
	public static final String INTENT_EXTRA_KEY_NAME = "templatePreviewModel";

	/**
	 * Default values of string attributes
	 */
	private String localeScriptName = "";
	/**
	 * String attributes start as empty strings, so equals and hashCode can call methods on them
	 * without null checks; each of their setters throws IllegalArgumentException on null.
	 */
	private String category = "";
	private String id = "";
	private String previewExtension = "";

	/**
	 * Default values of numerical attributes of download dependent values
	 */
	private long expires = 0;
	/**
	 * expires and capacity start at 0 and their setters reject values below 0; version has no
	 * range check.
	 */
	private long capacity = 0;
	private int version = 0;

	/**
	 * Transient attributes: In-progress status of downloading and marker for newly arrived
	 * states. This status will not be saved
	 */
	private transient boolean newlyArrived = false;
	/**
	 * Any progress above 0 counts as in progress in isDownloadInProgress.
	 */
	private transient int downloadProgress = 0;
	private transient boolean downloadQueued = false;

	public TemplatePreviewModel() {

	}
	
	/**
	 * Reads fields in exactly the order writeToParcel writes them; moving one read or write shifts
	 * every later field, e.g. reading id before category would swap the two strings.
	 */
	public TemplatePreviewModel(Parcel in){
		this.localeScriptName = in.readString();
		this.category = in.readString();
		this.id = in.readString();
		this.previewExtension = in.readString();
		this.expires = in.readLong();
		this.capacity = in.readLong();
		this.version = in.readInt();
	}

	public String getId() {
		return id;
	}

	/**
	 * The id is what TemplatePopulateTask compares to find newly arrived templates, so it must be
	 * stable across template list downloads.
	 */
	public void setId(String id) throws IllegalArgumentException {
		if (id == null)
			throw new IllegalArgumentException("id must not be null");
		this.id = id;
	}

	public long getExpires() {
		return expires;
	}

	/**
	 * Zero is accepted; only negative values throw.
	 */
	public void setExpires(long expires) {
		if (expires < 0)
			throw new IllegalArgumentException("expires must not under 0");
		this.expires = expires;
	}

	public long getCapacity() {
		return capacity;
	}

	public void setCapacity(long capacity) {
		if (capacity < 0)
			throw new IllegalArgumentException("capacity must not under 0");
		this.capacity = capacity;
	}

	public String getCategory() {
		return category;
	}

	public void setCategory(String category) throws IllegalArgumentException {
		if (category == null)
			throw new IllegalArgumentException("category must not be null");
		this.category = category;
	}

	@Override
	public boolean equals(Object o) {
		// Starts as equal and turns false at the first persistent field that differs; the same
		// reference skips every comparison. The transient flags are left out on purpose of
		// matching hashCode.
		boolean ret = true;

		if (this == o) {
			// same object: same content
		} else if (!(o instanceof TemplatePreviewModel)) {
			ret = false;
		} else {
			TemplatePreviewModel m = (TemplatePreviewModel) o;
			if (!this.localeScriptName.equals(m.getLocaleScriptName())) {
				ret = false;
			} else if (!this.category.equals(m.getCategory())) {
				ret = false;
			} else if (!this.id.equals(m.getId())) {
				ret = false;
			} else if (!this.previewExtension.equals(m.getPreviewExtension())) {
				ret = false;
			} else if (this.expires != m.getExpires()) {
				ret = false;
			} else if (this.capacity != m.getCapacity()) {
				ret = false;
			} else if (this.version != m.getVersion()) {
				ret = false;
			}

		}
		return ret;
	}

	@Override
	public String toString() {
		StringBuilder buf = new StringBuilder();
		buf.append(this.getClass().getName());
		buf.append("[");

		buf.append("localeScriptName=").append(this.localeScriptName);
		buf.append(", ");
		buf.append("category=").append(this.category);
		buf.append(", ");
		buf.append("id=").append(this.id);
		buf.append(", ");
		buf.append("previewExtension=").append(this.previewExtension);
		buf.append(", ");
		buf.append("expires=").append(this.expires);
		buf.append(", ");
		buf.append("capacity=").append(this.capacity);
		buf.append(", ");
		buf.append("version=").append(this.version);

		buf.append("]");
		return buf.toString();
	}

	@Override
	public int hashCode() {
		// Combines the same seven fields as equals with the usual 17/31 scheme. Each long is
		// folded by XOR of its high and low 32 bits, e.g. capacity 2^32+5 gives (2^32+5) ^ 1 =
		// 2^32+4, which casts to 4.
		int result = 17;
		result = 31 * result + this.localeScriptName.hashCode();
		result = 31 * result + this.category.hashCode();
		result = 31 * result + this.id.hashCode();
		result = 31 * result + this.previewExtension.hashCode();
		result = 31 * result + (int) (this.expires ^ (this.expires >>> 32));
		result = 31 * result + (int) (this.capacity ^ (this.capacity >>> 32));
		result = 31 * result + this.version;
		return result;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(this.localeScriptName);
		dest.writeString(this.category);
		dest.writeString(this.id);
		dest.writeString(this.previewExtension);
		dest.writeLong(this.expires);
		dest.writeLong(this.capacity);
		dest.writeInt(this.version);
	}
	
    /**
     * Rebuilds a model through the Parcel constructor, so the transient flags always take their
     * defaults.
     */
    public static final Parcelable.Creator<TemplatePreviewModel> CREATOR = new Parcelable.Creator<TemplatePreviewModel>() {
 
        @Override
        public TemplatePreviewModel createFromParcel(Parcel in) {
            return new TemplatePreviewModel(in);
        }
 
        @Override
        public TemplatePreviewModel[] newArray(int size) {
            return new TemplatePreviewModel[size];
        }
 
    };

	public int getVersion() {
		return version;
	}

	public void setVersion(int version) {
		this.version = version;
	}

	/**
	 * True when bytes are flowing or the item is only waiting, e.g. queued with progress 0 is
	 * true, while progress 0 and not queued is false.
	 */
	public boolean isDownloadInProgress() {
		return downloadProgress > 0 || downloadQueued;
	}

	public int getDownloadProgress() {
		return downloadProgress;
	}

	public void setDownloadProgress(int downloadProgress) {
		this.downloadProgress = downloadProgress;
	}

	public String getLocaleScriptName() {
		return localeScriptName;
	}

	public void setLocaleScriptName(String localeScriptName) {
		if (localeScriptName == null)
			throw new IllegalArgumentException(
					"localeScriptName must not be null");
		this.localeScriptName = localeScriptName;
	}

	public String getPreviewExtension() {
		return previewExtension;
	}

	public void setPreviewExtension(String previewExtension) {
		if (previewExtension == null)
			throw new IllegalArgumentException(
					"previewExtension must not be null");
		this.previewExtension = previewExtension;
	}


	/**
	 * Only set in memory; a parcelled copy always reports false.
	 */
	public boolean isNewlyArrived(){
	    return newlyArrived;
	}
	
	
	public void setNewlyArrived(boolean isNewlyArrived){
	    this.newlyArrived=isNewlyArrived;
	}

    public boolean isDownloadQueued() {
        return downloadQueued;
    }

    public void setDownloadQueued(boolean downloadQueued) {
        this.downloadQueued = downloadQueued;
    }
}
