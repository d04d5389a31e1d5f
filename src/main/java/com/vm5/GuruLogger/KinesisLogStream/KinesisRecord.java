/*
 * Holds one Kinesis record: the stream name, the payload bytes and a partition key. It converts
 * the record to and from a JSON object with Data, StreamName and PartitionKey fields, where Data
 * is the payload in Base64. The JSON constructor reads back exactly what toJSONString writes.
 */
package com.vm5.GuruLogger.KinesisLogStream;

import com.vm5.utilities.Utils;
import com.vm5.utilities.VM5Log;

import java.nio.ByteBuffer;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class KinesisRecord{
	private static final String TAG = "KinesisRecord";
	
    public static final String DATA_FIELD = "Data";
    public static final String STREAM_NAME_FIELD = "StreamName";
    public static final String PARTITION_KEY_FIELD = "PartitionKey";

    private String mStreamName;
    private ByteBuffer mData;
    private String mPartitionKey;
    
    public KinesisRecord(String stream, String recordString) {
        // trim drops outer whitespace before the bytes are taken with the platform default
        // charset; a null string throws.
        this(stream, ByteBuffer.wrap(recordString.trim().getBytes()));
    }

    public KinesisRecord(String streamName, ByteBuffer data){
        this.mStreamName = streamName;
        this.mData = data;
        this.mPartitionKey = UUID.randomUUID().toString(); //random partition key
    }
    
    /**
     * All three fields must be present, else JSONException; Data must be Base64 as toJSONString
     * writes it.
     */
    public KinesisRecord(String JSONString) throws JSONException{
        JSONObject json  = new JSONObject(JSONString);
        String encodeData = json.getString(DATA_FIELD);
        this.mData = ByteBuffer.wrap(Utils.fromBase64(encodeData));
        this.mStreamName = json.getString(STREAM_NAME_FIELD);
        this.mPartitionKey = json.getString(PARTITION_KEY_FIELD);
    }

    public String getStreamName() {
        return mStreamName;
    }

    public void setStreamName(String streamName) {
        this.mStreamName = streamName;
    }

    public ByteBuffer getData() {
        return mData;
    }

    public void setData(ByteBuffer data) {
        this.mData = data;
    }

    public String getPartitionKey() {
        return mPartitionKey;
    }

    public void setPartitionKey(String partitionKey) {
        this.mPartitionKey = partitionKey;
    }
	
    /**
     * Converts a KinesisRecord object to a JSON representation of the object
     */
    public String toJSONString(){
        JSONObject json = new JSONObject();
        try {
            // array() returns the whole backing array regardless of position and limit, so mData
            // must be a heap buffer that holds exactly the payload.
            String encodeData = Utils.toBase64(mData.array());
            json.put(DATA_FIELD, encodeData);
            json.put(STREAM_NAME_FIELD, mStreamName);
            json.put(PARTITION_KEY_FIELD, mPartitionKey);
        } catch (JSONException e) {
            VM5Log.e(TAG, "toJSONString: " + e.toString());
        }
        return json.toString();
    }
}
