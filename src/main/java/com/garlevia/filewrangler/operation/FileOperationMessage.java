/*
 * Wraps an Android Message so the service, its operations and the client activity can exchange
 * file-operation commands and status. Three ints travel in the Message's own fields (operation id
 * in what, message type in arg1, operation code in arg2), and every other value sits under the
 * protocol's keys in a single data Bundle that all the getters and setters share. Values set here
 * become visible to the receiver only when sendMessageTo copies the Message and writes the three
 * cached ints back into it. The Parcelable half writes the same three ints plus the Bundle, so the
 * whole message can itself be parceled.
 */
package com.garlevia.filewrangler.operation;

import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.Arrays;

public class FileOperationMessage implements FileOperationProtocol, Parcelable{

    /**
     * The wrapped Message. Its data Bundle is the same object held in data, so Bundle writes
     * through the setters are what sendMessageTo and writeToParcel pick up.
     */
    private final Message message;
    private final Bundle data;
    /**
     * These three values are cached here, not in the Message, so changing them has no effect on
     * the Message until sendMessageTo copies them in.
     */
    private int operationId;
    private int operationCode;
    private int messageType;

    /**
     * The Bundle is taken from the incoming Message, so reads and writes go to that Message's own
     * data.
     */
    public FileOperationMessage(Message message){
        this.message = message;
        this.data = message.getData();
        
        operationId = message.what;
        operationCode = message.arg2;
        messageType = message.arg1;
    }
    
    /**
     * Must read in the same order writeToParcel writes: id, type, code, then the Bundle.
     */
    private FileOperationMessage(Parcel in){
        this.message = new Message();
        operationId = in.readInt();
        messageType = in.readInt();
        operationCode = in.readInt();
        // The app's class loader lets the Bundle rebuild the ParcelableNodeData it holds.
        data = in.readBundle(FileOperationMessage.class.getClassLoader());
        message.setData(data);
    }
    
    /**
     * A fresh message. Every Bundle-backed getter returns its default (0, false or null) until its
     * setter is called.
     */
    public FileOperationMessage(){
        message = new Message();
        data = new Bundle();
        message.setData(data);
    }
    
    public void setOperationId(int id){
        operationId = id;
    }
    
    public int getOperationId(){
        return operationId;
    }
    
    public void setOperationCode(int code){
        this.operationCode = code;
    }
    
    public int getOperationCode(){
        return operationCode;
    }
    
    public void setMessageType(int messageType){
        this.messageType = messageType;
    }
    
    public int getMessageType(){
        return this.messageType;
    }
    
    /**
     * Returns 0 when no error was stored. 0 is none of the protocol's error codes (41 to 43).
     */
    public int getErrorCode() {
        return data.getInt(ERROR_DATA);
    }
    
    public void setErrorCode(int error){
        data.putInt(ERROR_DATA, error);
    }
    
    public int getResolutionCode() {
        return data.getInt(RESOLUTION_DATA);
    }
    
    public void setResolutionCode(int code){
        data.putInt(RESOLUTION_DATA, code);
    }
    
    public boolean getApplyToAll() {
        return data.getBoolean(APPLY_TO_ALL_DATA);
    }
    
    public void setApplyToAll(boolean applyToAll){
        data.putBoolean(APPLY_TO_ALL_DATA, applyToAll);
    }
    
    public void setSourceNodeData(ParcelableNodeData sourceNode) {
        data.putParcelable(SOURCE_NODE_DATA, sourceNode);
    }
    
    public ParcelableNodeData getSourceNodeData() {
        return data.getParcelable(SOURCE_NODE_DATA);
    }
    
    public void setTargetNodeData(ParcelableNodeData targetNode) {
        data.putParcelable(TARGET_NODE_DATA, targetNode);
    }
    
    public ParcelableNodeData getTargetNodeData() {
        return data.getParcelable(TARGET_NODE_DATA);
    }
    
    public void setDestinationData(ParcelableNodeData destinationData) {
        data.putParcelable(DESTINATION_NODE_DATA, destinationData);
    }
    
    public ParcelableNodeData getDestinationData() {
        return data.getParcelable(DESTINATION_NODE_DATA);
    }
    
    public String getSourceNodePath() {
        return data.getString(SOURCE_PATH_DATA);
    }
    
    public void setSourceNodePath(String path){
        data.putString(SOURCE_PATH_DATA, path);
    }
    
    public String getTargetNodePath() {
        return data.getString(TARGET_PATH_DATA);
    }
    
    public void setTargetNodePath(String path){
        data.putString(TARGET_PATH_DATA, path);
    }
    
    public ArrayList<String> getFilePaths() {
        return data.getStringArrayList(FILE_PATHS_DATA);
    }
    
    public void setFilePaths(ArrayList<String> paths) {
        data.putStringArrayList(FILE_PATHS_DATA, paths);
    }
    
    /**
     * Arrays.asList gives a fixed-size List, so it is copied into an ArrayList because
     * putStringArrayList accepts only that type.
     */
    public void setFilePaths(String ... paths) {
        ArrayList<String> pathList = new ArrayList<String>(Arrays.asList(paths));
        setFilePaths(pathList);
    }

    
    public String getDesiredName() {
        return data.getString(DESIRED_NAME_DATA);
    }
    
    public void setDesiredName(String name){
        data.putString(DESIRED_NAME_DATA, name);
    }
    
    /**
     * Returns null when no speed was stored, so callers can tell "not reported" apart from a real
     * 0.0.
     */
    public Float getCurrentTransferSpeed(){
        return data.containsKey(CURRENT_TRANSFER_SPEED_DATA) ? data.getFloat(CURRENT_TRANSFER_SPEED_DATA, 0.0f) : null;
    }
    
    public void setCurrentTransferSpeed(Float speed){
        data.putFloat(CURRENT_TRANSFER_SPEED_DATA, speed);
    }
    
    public int getProcessedKiloBytes() {
        return data.getInt(PROCESSED_KILOBYTES_DATA);
    }
    
    public void setProcessedKiloBytes(int bytes){
        data.putInt(PROCESSED_KILOBYTES_DATA, bytes);
    }
    
    public int getMaxKiloBytes() {
        return data.getInt(MAX_KILOBYTES_DATA);
    }
    
    public void setMaxKiloBytes(int bytes){
        data.putInt(MAX_KILOBYTES_DATA, bytes);
    }
    
    public long getOperationStart() {
        return data.getLong(OPERATION_START_DATA);
    }
    
    public void setOperationStart(long ms){
        data.putLong(OPERATION_START_DATA, ms);
    }

    /**
     * Each send builds a new Message from the wrapped one, so the wrapped Message is never handed
     * to a queue and this object can be sent again. A RemoteException is only logged, so a
     * receiver that has died does not stop the sender.
     */
    public void sendMessageTo(Messenger messenger) {
        Message tempMessage = new Message();
        tempMessage.copyFrom(message);
        tempMessage.what = this.operationId;
        tempMessage.arg1 = this.messageType;
        tempMessage.arg2 = this.operationCode;
        try{
            messenger.send(tempMessage);
        }catch(RemoteException e){
            e.printStackTrace();
        }
    }

    /**
     * Returns null unless both kilobyte values were set. Example: 512 processed of 2048 gives 0.25
     * and then 25. The cast truncates, so 999 of 1000 gives 99. A maximum of 0 makes the float
     * division infinite or NaN, which the cast turns into Integer.MAX_VALUE or 0.
     */
    public Integer getPercentComplete() {
        Integer percent;
        if(data.containsKey(PROCESSED_KILOBYTES_DATA) && data.containsKey(MAX_KILOBYTES_DATA)){
            float preciseValue = (float)getProcessedKiloBytes() / getMaxKiloBytes();
            percent = (int)(preciseValue * 100f); 
        } else {
            percent = null;
        }
        return percent;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order (id, type, code, Bundle) is the order the Parcel constructor reads back.
        dest.writeInt(operationId);
        dest.writeInt(messageType);
        dest.writeInt(operationCode);
        dest.writeBundle(message.getData());
    }
    
    /**
     * Parcelable requires this static CREATOR so the system can rebuild instances from a Parcel.
     */
    public static final Parcelable.Creator<FileOperationMessage> CREATOR = new Parcelable.Creator<FileOperationMessage>(){

        @Override
        public FileOperationMessage createFromParcel(Parcel in) {
            return new FileOperationMessage(in);
        }

        @Override
        public FileOperationMessage[] newArray(int size) {
            return new FileOperationMessage[size];
        }
        
    };
    
}
