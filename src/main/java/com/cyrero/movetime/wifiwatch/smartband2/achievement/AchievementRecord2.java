/*
 * Plain mutable holder for one badge's id, creation time, progress value and status. Each field
 * has a getter and a setter, and nothing checks the values stored.
 */
package com.cyrero.movetime.wifiwatch.smartband2.achievement;

public class AchievementRecord2 {
	
    private int badgeId;
    private long createTime;
    private int value;
    private int status;
    
    public void setBadgeId(int badgeId){
    	this.badgeId = badgeId;
    }
    public int getBadgeId(){
    	return this.badgeId;
    }
    
    public void setCreateTime(long createTime){
    	this.createTime = createTime;
    }
    public long getCreateTime(){
    	return this.createTime;
    }
    
    public void setValue(int value){
    	this.value = value;
    }
    public int getValue(){
    	return this.value;
    }
    
    public void setStatus(int status){
    	this.status = status;
    }
    public int getStatus(){
    	return this.status;
    }
}
