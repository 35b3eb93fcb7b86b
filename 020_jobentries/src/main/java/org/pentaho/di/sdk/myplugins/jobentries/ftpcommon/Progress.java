/*
 * Tracks the counts, byte totals, speed and per-outcome file lists of a file transfer, with Lombok
 * generating every getter, setter and toString. The extract methods copy a few of these fields
 * into a new map keyed by field name.
 */
package org.pentaho.di.sdk.myplugins.jobentries.ftpcommon;

import com.google.common.collect.Maps;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@ToString
@Getter
@Setter
public class Progress {
    private int totalCount;

    private int successCount;

    private int failCount;

    private long totalBytes;

    private long successBytes;

    /**
     * Boxed, so it stays null until set, and the extract maps then hold a null speed.
     */
    private Double speed;

    private List<FileItem> failList = new ArrayList<>();

    private List<FileItem> ignoreList = new ArrayList<>();

    private List<FileItem> renameList = new ArrayList<>();

    private List<FileItem> filterList = new ArrayList<>();

    private List<FileInfo> successList = new ArrayList<>();

    /**
     * {@link System#currentTimeMillis()}
     */
    public long startTime = System.currentTimeMillis();

    /**
     * Same keys and values as extractUploadMonitorInfo.
     */
    public Map<String, Object> extractDownladMonitorInfo() {
        Map<String, Object> map = Maps.newHashMapWithExpectedSize(2);
        map.put("successBytes", this.successBytes);
        map.put("speed", this.speed);
        return map;
    }

    public Map<String, Object> extractUploadMonitorInfo() {
        Map<String, Object> map = Maps.newHashMapWithExpectedSize(2);
        map.put("successBytes", this.successBytes);
        map.put("speed", this.speed);
        return map;
    }

    /**
     * Adds successCount to the two upload keys, giving three entries.
     */
    public Map<String, Object> extractUploadMonitorInfoContainsCount() {
        Map<String, Object> map = Maps.newHashMapWithExpectedSize(4);
        map.put("successCount", this.successCount);
        map.put("successBytes", this.successBytes);
        map.put("speed", this.speed);
        return map;
    }

    @Getter
    @Setter
    @NoArgsConstructor
    public static class FileItem {
        private String name;
        private String desc;

        private String path;

        private Long size;

        private Long time;

        private Integer step;

        private Integer action;

        /**
         * Leaves path, size, time, step and action null.
         */
        public FileItem(String name, String desc) {
            this.name = name;
            this.desc = desc;
        }

        /**
         * The primitive arguments are boxed into the wrapper fields, so none of them is left null
         * here.
         */
        public FileItem(String name, String desc, String path, long size, long time, int step, int action) {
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
