/*
 * Holds counts, byte totals, speed and per-category file lists for one FTP transfer, filled by
 * FtpClientUtil and its callers. Lombok generates the accessors and toString. The getters hand out
 * the live lists, so callers append to getFailList() directly.
 */
package org.pentaho.di.sdk.myplugins.jobentries.ftpcommon;

import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
public class Progress {
    private int totalCount;
    private int successCount;
    private int failCount;
    private long totalBytes;
    private long successBytes;
    /**
     * Boxed, so it stays null until set and then appears as null in the monitor maps.
     */
    private Double speed;
    private List<FileItem> failList = new ArrayList<>();
    private List<FileItem> ignoreList = new ArrayList<>();
    private List<FileItem> renameList = new ArrayList<>();
    private List<FileItem> filterList = new ArrayList<>();
    private List<FileInfo> successList = new ArrayList<>();
    /**
     * Set when the object is constructed, in epoch milliseconds.
     */
    public long startTime = System.currentTimeMillis();

    /**
     * The download and upload maps hold the same two keys; the count variant adds successCount.
     */
    public Map<String, Object> extractDownladMonitorInfo(){
        Map<String, Object> map = Maps.newHashMapWithExpectedSize(2);
        map.put("successBytes", successBytes);
        map.put("speed", speed);
        return map;
    }

    public Map<String, Object> extractUploadMonitorInfo(){
        Map<String, Object> map = Maps.newHashMapWithExpectedSize(2);
        map.put("successBytes", successBytes);
        map.put("speed", speed);
        return map;
    }

    public Map<String, Object> extractUploadMonitorInfoContainsCount(){
        Map<String, Object> map = Maps.newHashMapWithExpectedSize(4);
        map.put("successCount", successCount);
        map.put("successBytes", successBytes);
        map.put("speed", speed);
        return map;
    }

    @Getter
    @Setter
    public static class FileItem {
        private String name;
        private String desc;
        private String path;
        private Long size;
        private Long time;
        private Integer step;

        private Integer action;

        public FileItem(){

        }

        /**
         * FtpClientUtil uses this for failures, with name holding the relative path and desc the
         * reason.
         */
        public FileItem(String name, String desc){
            this.name = name;
            this.desc = desc;
        }

        /**
         * Takes primitives that are boxed into the Long and Integer fields, so items built here
         * never have a null size, time, step or action.
         */
        public FileItem(String name, String desc, String path, long size, long time, int step, int action){
            this.name = name;
            this.desc = desc;
            this.path = path;
            this.size = size;
            this.time = time;
            this.step = step;
            this.action = action;
        }
    }
}
