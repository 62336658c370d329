package com.jaltatia.asm.datamgr.objectapi;

import java.io.Serializable;
import java.util.Date;
import java.util.Vector;

/**
 * Class represents one contact i.e. binding between URI (e.g.
 * address-of-record) and optional pair (regId, instanceId).
 */
public class Contact implements Serializable
{

    /**
     * Fixed so that serialized forms stay readable across builds. Changing it breaks
     * deserialization of stored contacts.
     */
    private static final long serialVersionUID = -3729776319301886094L;

    /**
     * URI
     */
    private String uri;

    /**
     * regId parameter
     */
    private int regId;

    /**
     * instanceId parameter
     */
    private String instanceId;

    /**
     * qValue parameter
     */
    private float qValue;

    /**
     * Optional location id of contact
     */
    private Long locationId;

    /**
     * Handle id to which this contact is related to.
     */
    private Long handleId;

    /**
     * Time of contact registration
     */
    private long registrationTime;

    /**
     * Complete Path header value of REGISTER request
     */
    private Vector<String> pathVector;

    /**
     * Contact feature tags separated by new line (\n)
     */
    private String featureTags;

    /**
     * Display name associated with contact
     */
    private String displayName;

    /**
     * Constructor.
     */
    public Contact()
    {
        // A URI of "" lets hashKey, equals and identical run without a NullPointerException on a
        // fresh contact. regId stays 0 and instanceId stays null.
        this.uri = "";
        this.qValue = 1.0f;
        this.locationId = null;
        this.handleId = null;
        // Set to the time of construction. Two contacts built in different milliseconds fail
        // identical() even if all other data match.
        this.registrationTime = System.currentTimeMillis();
        this.pathVector = null;
        this.featureTags = null;
        this.displayName = null;
    }

    /**
     * Constructor.
     * 
     * @param uri
     *            URI
     * 
     * @param regId
     *            regId parameter
     * 
     * @param instanceId
     *            instanceId parameter
     * 
     * @param qValue
     *            qValue parameter
     * 
     * @param locationId
     *            Optional location id of contact
     * 
     * @param handleId
     *            Handle id to which this contact is related to.
     * 
     * @param pathVector
     *            Complete Path header value of REGISTER request.
     * 
     * @param featureTags
     *            List of feature tags separated by new line (\n)
     * 
     * @param displayName
     *            display name associated with contact
     */
    public Contact(String uri, int regId, String instanceId, float qValue,
        Long locationId, Long handleId, Vector<String> pathVector,
        String featureTags, String displayName)
    {
        this.uri = uri;
        this.regId = regId;
        this.instanceId = instanceId;
        this.qValue = qValue;
        this.locationId = locationId;
        this.handleId = handleId;
        this.registrationTime = System.currentTimeMillis();
        // The Vector reference is kept as given, so later changes to that Vector show through
        // here.
        this.pathVector = pathVector;
        this.featureTags = featureTags;
        this.displayName = displayName;
    }

    /**
     * Constructor.
     * 
     * @param contact
     *            Original contact
     */
    public Contact(Contact contact)
    {
        this.uri = contact.uri;
        this.regId = contact.regId;
        this.instanceId = contact.instanceId;
        this.qValue = contact.qValue;
        this.locationId = contact.locationId;
        this.handleId = contact.handleId;
        // A copy keeps the original registration time rather than taking the current time.
        this.registrationTime = contact.registrationTime;
        // Shallow copy: the copy and the original share one pathVector.
        this.pathVector = contact.pathVector;
        this.featureTags = contact.featureTags;
        this.displayName = contact.displayName;
    }

    /**
     * Returns URI of this contact.
     * 
     * @return Returns URI of this contact.
     */
    public String getURI()
    {
        return this.uri;
    }

    /**
     * Sets URI for this contact
     * 
     * @param uri
     *            URI for this contact.
     */
    public void setURI(String uri)
    {
        this.uri = uri;
    }

    /**
     * Returns regId parameter for this contact
     */
    public int getRegId()
    {
        return this.regId;
    }

    /**
     * Returns instanceId parameter for this contact
     */
    public String getInstanceId()
    {
        return this.instanceId;
    }

    /**
     * Returns qValue parameter for this contact
     */
    public float getQValue()
    {
        return this.qValue;
    }

    /**
     * Sets qValue parameter for this contact
     */
    public void setQValue(float qValue)
    {
        this.qValue = qValue;
    }

    /**
     * Returns optional location id of this contact
     * 
     * @return Location id of this contact or <code>null</code> if this contact
     *         has no location assigned.
     */
    public Long getLocationId()
    {
        return this.locationId;
    }

    /**
     * Sets optional location id of this contact
     * 
     * @param locationId
     *            Location id
     */
    public void setLocationId(Long locationId)
    {
        this.locationId = locationId;
    }

    /**
     * Returns handle id to which this contact is related to (if already
     * assigned).
     * 
     * @return Handle id or <code>null</code> if handle is not yet assigned.
     */
    public Long getHandleId()
    {
        return this.handleId;
    }

    /**
     * Sets handle id to which this contact is related to.
     * 
     * @param handleId
     *            Handle id
     */
    public void setHandleId(Long handleId)
    {
        this.handleId = handleId;
    }

    /**
     * Returns vector of complete Path header value of REGISTER request.
     */
    public Vector<String> getPathVector()
    {
        return this.pathVector;
    }

    /**
     * Sets feature tags associated with contact.
     * 
     * @param featureTags
     *            List of feature tags separated by new line (\n).
     */
    public void setFeatureTags(String featureTags)
    {
        this.featureTags = featureTags;
    }

    /**
     * Returns list of feature tags associated with contact.
     * 
     * @return List of feature tags separated by new line (\n).
     */
    public String getFeatureTags()
    {
        return this.featureTags;
    }

    /**
     * Sets display name for this contact.
     * 
     * @param displayName
     *            displayName for this contact.
     */
    public void setDisplayName(String displayName)
    {
        this.displayName = displayName;
    }

    /**
     * Returns display name for this contact.
     * 
     * @return Returns display name for this contact.
     */
    public String getDisplayName()
    {
        return this.displayName;
    }

    /**
     * Returns time in milliseconds when the contact was registered
     * 
     * @return Time in milliseconds when the contact was registered
     */
    public long getRegistrationTime()
    {
        return this.registrationTime;
    }

    /**
     * Sets time in milliseconds when the contact was registered
     * 
     * @param regTime
     *            Registration time in milliseconds
     */
    public void setRegistrationTime(long regTime)
    {
        this.registrationTime = regTime;
    }

    /**
     * Returns hash key of this contact
     * 
     * @return A hash key composed from this contact's URI.
     */
    public String hashKey()
    {
        // Throws NullPointerException if the URI was set to null.
        return this.uri.toString();
    }

    /**
     * Returns hash code for this contact.
     */
    public int hashCode()
    {
        // Null-safe and, like equals, based on the URI only, which keeps the two consistent.
        return this.uri != null ? this.uri.hashCode() : 0;
    }

    /**
     * Builds an id from handle id, URI hash, instanceId hash and regId.
     */
    public String getContactId()
    {
        // Example: handleId 7, URI hash 12345, instanceId hash 99 and regId 2 give
        // "c7-12345-99-2". Without an instanceId the result is "c7-12345-2". A null handleId
        // prints as "cnull-...". A negative hash gives a double dash, as in "c7--5-2".
        StringBuffer contactIdStr = new StringBuffer();
        contactIdStr.append("c" + this.handleId + "-" + this.hashCode());
        if (this.instanceId != null)
        {
            contactIdStr.append("-" + this.instanceId.hashCode());
        }
        contactIdStr.append("-" + this.regId);
        return contactIdStr.toString();
    }

    /**
     * Comparator to check for equality of contacts.
     * 
     * @param obj
     *            Other object
     * 
     * @return <code>true</code> if other object is contact with same URI.
     */
    public boolean equals(Object obj)
    {
        // Only the URI is compared, so contacts that differ in regId, instanceId or other data
        // still count as equal. A HashSet, for instance, keeps only one of them. Use identical()
        // for a full comparison.
        if ((obj != null) && (obj.getClass() == this.getClass()))
        {
            // Throws NullPointerException if this contact's URI is null.
            return this.uri.equals(((Contact) obj).getURI());
        }

        return false;
    }

    /**
     * Comparator to check if this contact contains same data as specified
     * contact.
     * 
     * @param contact
     *            Original contact
     * 
     * @return <code>true</code> if contacts have same data.
     */
    public boolean identical(Contact contact)
    {
        boolean ret = false;

        // Checks URI and regId first. Each later block runs only while ret is still true. Throws
        // NullPointerException if contact or this URI is null.
        if ((this.uri.equals(contact.uri)) && (this.regId == contact.regId))
        {
            // Two nulls count as a match. A null on this side against a value on the other side
            // does not.
            if ((this.instanceId == null) && (contact.instanceId == null))
            {
                ret = true;
            }
            else if ((this.instanceId != null)
                && (this.instanceId.equals(contact.instanceId)))
            {
                ret = true;
            }
            else
            {
                ret = false;
            }

            if (ret)
            {
                // Exact float comparison. Values that print alike but differ in the last bit do
                // not match, and NaN never matches.
                if (this.qValue == contact.qValue)
                {
                    if ((this.locationId == null) && (contact.locationId == null))
                    {
                        ret = true;
                    }
                    else if ((this.locationId != null)
                        && (this.locationId.equals(contact.locationId)))
                    {
                        ret = true;
                    }
                    else
                    {
                        ret = false;
                    }
                }
                else
                {
                    ret = false;
                }
            }

            if (ret)
            {
                if ((this.handleId == null) && (contact.handleId == null))
                {
                    ret = true;
                }
                else if ((this.handleId != null)
                    && (this.handleId.equals(contact.handleId)))
                {
                    ret = true;
                }
                else
                {
                    ret = false;
                }
            }

            if (ret)
            {
                // Exact millisecond match, so a contact built from the same data at another moment
                // is not identical.
                if (this.registrationTime == contact.registrationTime)
                {
                    ret = true;
                }
                else
                {
                    ret = false;
                }
            }

            if (ret)
            {
                // Vector.equals compares the elements in order.
                if ((this.pathVector == null) && (contact.pathVector == null))
                {
                    ret = true;
                }
                else if ((this.pathVector != null)
                    && (this.pathVector.equals(contact.pathVector)))
                {
                    ret = true;
                }
                else
                {
                    ret = false;
                }
            }
            if (ret)
            {
                if ((this.displayName == null) && (contact.displayName == null))
                {
                    ret = true;
                }
                else if ((this.displayName != null)
                    && (this.displayName.equals(contact.displayName)))
                {
                    ret = true;
                }
                else
                {
                    ret = false;
                }
            }
            if (ret)
            {
                ret = (this.featureTags == null) ? (contact.featureTags == null)
                    : this.featureTags.equals(contact.featureTags);
            }
        }

        return ret;
    }

    /**
     * Returns string representation of this class for debug purposes.
     * 
     * @return String representation of this class.
     */
    public String toString()
    {
        return "Contact[URI=" + this.uri + ", " + "regId=" + this.regId + ", "
            + "instanceId=" + this.instanceId + ", " + "qValue=" + this.qValue
            + ", " + "handleId=" + this.handleId + ", " + "locationId="
            + this.locationId + ", " + "registrationTime="
            + (new Date(this.registrationTime)) + ", " + "pathVector="
            + this.pathVector + ", " + "featureTags="
            + (this.featureTags == null ? "null" : this.featureTags.replaceAll(
                    "\n", "\\\\n")) + ", " + "displayName=" + this.displayName
            + "]";
    }
}
