package net.sf.jaltator;

import android.database.Cursor;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Holds various address information from the Contacts Contract Table - street, city,
 * postcode, region and country in separate fields. A label text is also mandatory.<br/>
 * 
 * Only the labels "home", "work" and "other" are offered for selection.
 */
public final class ContactAddress extends AbstractContactLabelData implements IContactValueOneLiner {

    /**
     * The five address fields are listed in the same order as getValues() and getValueTypes().
     */
    public String street;
    public String city;
    public String postcode;
    public String region;
    public String country;
    
    /**
     * Used label types.
     */
    public static String[] addressLabels = { 
        "home",
        "work", 
        "other"
    };

    // -----------------  
    // CONSTRUCTORS
    // ----------------- 
    
    /**
     * Creates an empty ContactAddress object.
     */
    public ContactAddress() {
        super();
    }
    
    public ContactAddress(String labelType, String street, String city, String postcode, String region, String country) {
        // The label must not be empty, or the super constructor throws IllegalArgumentException.
        super(labelType);
        this.street = street;
        this.city = city;
        this.postcode = postcode;
        this.region = region;
        this.country = country;
    }

    /**
     * Copies the ids, the label and the address fields of a source ContactAddress.
     * @param data source ContactAddress
     */
    @Override
    public void copyFrom(AbstractContactData data) {
        // Besides copying ids and label, this overwrites every address field, including with
        // nulls, which is what lets markForDeletion() clear them.
        super.copyFrom(data);

        ContactAddress addressData = (ContactAddress)data;
        this.street = addressData.street;
        this.city = addressData.city;
        this.postcode = addressData.postcode;
        this.region = addressData.region;
        this.country = addressData.country;
    }
    
    /**
     * Returns a new copied object with the current field values. The new object won't be
     * stored in the provider.
     * @return a new ClassObject which is a backup of the calling ContactAddress object
     */
    public ContactAddress copyAddressForBackup() {
        // The copy also carries the real dataId and rawContactId of this object.
        ContactAddress data = new ContactAddress();
        data.copyFrom(this);
        return data;
    }
    
    @Override
    public String toString() {
        return label + ":" + getValuesInOneLine() + " (data=" + dataId + ", raw=" + rawContactId + ")";
    }

    /**
     * Dumps a HashMap representation of the address fields for storage
     * or transmissions like a backup/restore. Does not contain either
     * account nor id information.<br/>
     * No setters exist, use the {@link ContactAddress#fromMap(Map) fromMap} 
     * method for a new object creation.
     * 
     * @return a hash map with string keys holding the internal field names
     *         and the corresponding string values of the fields
     */
    HashMap<String, String> toMap() {
        // Null fields are stored as null values under their keys.
        HashMap<String, String> map = new HashMap<String, String>();
        
        map.put("label", this.label);
        map.put("street", this.street);
        map.put("city", this.city);
        map.put("postcode", this.postcode);
        map.put("region", this.region);
        map.put("country", this.country);
        
        return map;
    }

    /**
     * Creates a new Address object from a HashMap, normally from a previous
     * Dump.
     * @param map a map as created by 
     *            {@link ContactAddress#toMap() toMap}
     * @return A new ContactAddress object
     * @see ContactAddress#toMap
     */
    public static ContactAddress fromMap(Map<String, String> map) {
        // A map with a missing or empty "label" makes the constructor throw
        // IllegalArgumentException.
        return new ContactAddress(
                map.get("label"),
                map.get("street"),
                map.get("city"),
                map.get("postcode"),
                map.get("region"),
                map.get("country"));
    }

    /**
     * Returns the formatted list of address fields in one line, e.g. for autocompletion fields.
     * Example: "Main Street 1, 12345 Sampletown (Sampleregion), Samplecountry".
     */
    @Override
    public String getValuesInOneLine() {
        StringBuilder completeAddressBuilder = new StringBuilder();
        
        completeAddressBuilder.append(street == null ? "" : street);
        completeAddressBuilder.append(", ");
        
        // Empty parts are left out, so an address without postcode, region or country reads "Main
        // Street 1, Sampletown".
        if (!ContactUtil.isEmptyString(postcode)) {
            completeAddressBuilder.append(postcode);
            completeAddressBuilder.append(" ");
        }
        
        completeAddressBuilder.append(city == null ? "" : city);        
        
        if (!ContactUtil.isEmptyString(region)) {
            completeAddressBuilder.append(" (");
            completeAddressBuilder.append(region);
            completeAddressBuilder.append(")");
        }
        
        if (!ContactUtil.isEmptyString(country)) {
            completeAddressBuilder.append(", ");
            completeAddressBuilder.append(country);
        }
        
        return completeAddressBuilder.toString();        
    }
    
    /**
     * Fills an address one line string into separate fields. Postcode must start with a
     * digit and be followed by a space, region must be surrounded by brackets, otherwise
     * city is just filled until country was reached.
     * @param completeAddress address in the format of {@link #getValuesInOneLine()}
     */
    @Override
    public void fillFromOneLine(String completeAddress) {
        // Commas split the text: the first token is the street, the second holds postcode, city
        // and region, and the third is the country. Further tokens are ignored, and fields whose
        // part is absent keep their previous values.
        String[] tokens = completeAddress.split(",", -1);
        
        if (tokens.length > 0) {
            street = tokens[0].trim();
        }
        
        if (tokens.length > 1) {
            String postcodeAndCity = tokens[1].trim();
            if (postcodeAndCity.length() >= 1) {
                // first classify the postcode
                if (Character.isDigit(postcodeAndCity.charAt(0))) {
                    // For example, "12345 Sampletown (Sampleregion)" gives postcode "12345", city
                    // "Sampletown" and region "Sampleregion". A lone "12345" gives that postcode
                    // and an empty city.
                    int spaceIndex = postcodeAndCity.indexOf(' ');
                    if (-1 == spaceIndex) {
                        postcode = postcodeAndCity;
                        postcodeAndCity = "";
                    } else {
                        postcode = postcodeAndCity.substring(0, spaceIndex);
                        postcodeAndCity = postcodeAndCity.substring(spaceIndex + 1);
                    }
                }
                
                // process the city and region
                int bracketOpenIndex = postcodeAndCity.indexOf('(');
                int bracketCloseIndex = postcodeAndCity.indexOf(')');
                // Without both brackets, the whole remainder, including a single bracket, becomes
                // the city.
                if (-1 == bracketOpenIndex || -1 == bracketCloseIndex) {
                    city = postcodeAndCity;
                } else {
                    city = postcodeAndCity.substring(0, bracketOpenIndex).trim();
                    region = postcodeAndCity.substring(bracketOpenIndex + 1, bracketCloseIndex);
                }
            }
        }
        
        if (tokens.length > 2) {
            country = tokens[2].trim();
        }
    }

    @Override
    public List<String> getValues() {
        List<String> sValues = new ArrayList<String>();
        // The order must match getValueTypes() and the indexes read in loadFromCursor().
        sValues.add(street); // full street in one address field
        sValues.add(city);
        sValues.add(postcode);
        sValues.add(region);
        sValues.add(country);
        return sValues;
    }
    
    @Override
    public List<String> getValueTypes() {
        List<String> sValuesTypes = new ArrayList<String>();
        
        sValuesTypes.add(StructuredPostal.STREET);
        sValuesTypes.add(StructuredPostal.CITY);
        sValuesTypes.add(StructuredPostal.POSTCODE);
        sValuesTypes.add(StructuredPostal.REGION);
        sValuesTypes.add(StructuredPostal.COUNTRY);
        return sValuesTypes;
    }

    @Override
    public void loadFromCursor(Cursor cursor) {
        List<String> values = loadValuesFromCursor(cursor);
        // Exactly five values are expected, one per column from getValueTypes().
        if (5 != values.size()) {
            throw new IllegalStateException(
                    "Unexpected number of values from cursor: " + values.size()
            );
        }
        street = values.get(0);
        city = values.get(1);
        postcode = values.get(2);
        region = values.get(3);
        country = values.get(4);
        
        // The label is read last, as loadLabelFromCursor requires.
        loadLabelFromCursor(cursor);
    }

    @Override
    public List<String> getLabelList() {
        return Arrays.asList(addressLabels);
    }
    
    private static String addressTypeToLabel(int addressType) {
        String labelType = null;
        // Any type other than home, work or other maps to a null label.
        switch (addressType) {
        case StructuredPostal.TYPE_HOME: labelType = "home"; break;
        case StructuredPostal.TYPE_WORK: labelType = "work"; break;
        case StructuredPostal.TYPE_OTHER: labelType = "other"; break;
        default: break;
        }
        return labelType;
    }
    
    private static int labelToAddressType(String addressType) {
        // A null label is stored as TYPE_OTHER, not as a custom label.
        if (null == addressType) { return StructuredPostal.TYPE_OTHER; }
        
        int typeId;
        if (addressType.equals("home")) {
            typeId = StructuredPostal.TYPE_HOME;
        } else if (addressType.equals("work")) {
            typeId = StructuredPostal.TYPE_WORK;
        } else if (addressType.equals("other")) {
            typeId = StructuredPostal.TYPE_OTHER;
        } else {
            // any other label is stored as custom label
            typeId = StructuredPostal.TYPE_CUSTOM;
        }
        return typeId;
    }
    
    @Override
    public int getLabelAsInt() {
        return labelToAddressType(label);      
    }
    
    @Override
    public String getLabelFromInt(int intValue) {
        return addressTypeToLabel(intValue);    
    }
    
    @Override
    public String getItemType() {
        return StructuredPostal.TYPE;       // data2
    }
    
    @Override
    public String getLabelType() {
        return StructuredPostal.LABEL;      // data3
    }
    
    @Override
    public String getMimeType() {
        return StructuredPostal.CONTENT_ITEM_TYPE;
    }
}
