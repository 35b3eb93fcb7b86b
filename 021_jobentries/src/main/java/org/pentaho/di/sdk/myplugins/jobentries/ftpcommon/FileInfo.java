/*
 * Describes one entry being transferred: its type code, name, relative path, size and time. It
 * also holds per-transfer state: increment type, step, current phase, per-phase results, bytes
 * transferred and speed. equals and hashCode rest only on relative path, size and time, so two
 * entries count as the same item when those three match, whatever their name, type or progress.
 * Instances are built through one of three public constructors and then updated through the
 * setters as the transfer moves on.
 */
package org.pentaho.di.sdk.myplugins.jobentries.ftpcommon;

import java.util.EnumMap;
import java.util.Objects;

import org.pentaho.di.sdk.myplugins.jobentries.statistics.PhaseEnum;

public class FileInfo {

    /**
     * ProgressUtil adds an entry to its totals only when this type is 0.
     */
    private int type;

    private String name;

    private String relativePath;

    /**
     * Starts as false rather than null, so the value returned by getSuccessKeywordFilter can be
     * unboxed on a fresh instance.
     */
    private Boolean successKeywordFilter = false;

    private String keywordLocalDirectory;

    private long size;

    private long time;

    private int incrementType;

    private int step;

    private PhaseEnum currentPhase;

    /**
     * Starts as an empty map keyed by PhaseEnum. A phase with no recorded result is absent, and
     * get returns null for it.
     */
    private EnumMap<PhaseEnum, Boolean> phaseResultMap = new EnumMap<>(PhaseEnum.class);

    private long successBytes;

    private Double speed;

    /**
     * Being private, this constructor makes outside code supply at least type, name, path, size
     * and time.
     */
    private FileInfo() {
    }

    /**
     * With this constructor incrementType and step stay 0. successBytes also starts at 0, while
     * speed and currentPhase start as null.
     */
    public FileInfo(int type, String name, String path, long size, long time) {
        this.type = type;
        this.name = name;
        this.relativePath = path;
        this.size = size;
        this.time = time;
    }

    public FileInfo(int type, String name, String path, long size, long time, int incrementType) {
        this.type = type;
        this.name = name;
        this.relativePath = path;
        this.size = size;
        this.time = time;
        this.incrementType = incrementType;
    }

    public FileInfo(int type, String name, String path, long size, long time, int incrementType, int step) {
        this.type = type;
        this.name = name;
        this.relativePath = path;
        this.size = size;
        this.time = time;
        this.incrementType = incrementType;
        this.step = step;
    }

    /**
     * Example: two entries with path "a/b.txt", size 10 and time 5 are equal even if their names
     * or phases differ, while changing one size to 11 makes them unequal. relativePath must be
     * non-null on the receiving object, because equals is called on it.
     */
    @Override
    public boolean equals(Object anObject) {
        if (this == anObject) {
            return true;
        }

        if (anObject instanceof FileInfo) {
            FileInfo fileInfo = (FileInfo) anObject;
            return this.relativePath.equals(fileInfo.relativePath)
                    && this.size == fileInfo.size
                    && this.time == fileInfo.time;
        }
        return false;
    }

    /**
     * Hashes the same three fields that equals compares, so equal entries share a hash. Changing
     * relativePath, size or time after the entry is placed in a HashSet or used as a HashMap key
     * leaves it filed under its old hash.
     */
    @Override
    public int hashCode() {
        return Objects.hash(this.relativePath, this.size, this.time);
    }

    public int getType() {
        return this.type;
    }

    public String getName() {
        return this.name;
    }

    public String getRelativePath() {
        return this.relativePath;
    }

    public Boolean getSuccessKeywordFilter() {
        return this.successKeywordFilter;
    }

    public String getKeywordLocalDirectory() {
        return this.keywordLocalDirectory;
    }

    public long getSize() {
        return this.size;
    }

    public long getTime() {
        return this.time;
    }

    public int getIncrementType() {
        return this.incrementType;
    }

    public int getStep() {
        return this.step;
    }

    public PhaseEnum getCurrentPhase() {
        return this.currentPhase;
    }

    public EnumMap<PhaseEnum, Boolean> getPhaseResultMap() {
        return this.phaseResultMap;
    }

    public long getSuccessBytes() {
        return this.successBytes;
    }

    public Double getSpeed() {
        return this.speed;
    }

    public void setType(final int type) {
        this.type = type;
    }

    public void setName(final String name) {
        this.name = name;
    }

    public void setRelativePath(final String relativePath) {
        this.relativePath = relativePath;
    }

    public void setSuccessKeywordFilter(final Boolean successKeywordFilter) {
        this.successKeywordFilter = successKeywordFilter;
    }

    public void setKeywordLocalDirectory(final String keywordLocalDirectory) {
        this.keywordLocalDirectory = keywordLocalDirectory;
    }

    public void setSize(final long size) {
        this.size = size;
    }

    public void setTime(final long time) {
        this.time = time;
    }

    public void setIncrementType(final int incrementType) {
        this.incrementType = incrementType;
    }

    public void setStep(final int step) {
        this.step = step;
    }

    public void setCurrentPhase(final PhaseEnum currentPhase) {
        this.currentPhase = currentPhase;
    }

    public void setPhaseResultMap(final EnumMap<PhaseEnum, Boolean> phaseResultMap) {
        this.phaseResultMap = phaseResultMap;
    }

    public void setSuccessBytes(final long successBytes) {
        this.successBytes = successBytes;
    }

    public void setSpeed(final Double speed) {
        this.speed = speed;
    }

    public String toString() {
        return "FileInfo(type=" + this.getType() + ", name=" + this.getName() + ", relativePath=" + this.getRelativePath() + ", successKeywordFilter=" + this.getSuccessKeywordFilter() + ", keywordLocalDirectory=" + this.getKeywordLocalDirectory() + ", size=" + this.getSize() + ", time=" + this.getTime() + ", incrementType=" + this.getIncrementType() + ", step=" + this.getStep() + ", currentPhase=" + this.getCurrentPhase() + ", phaseResultMap=" + this.getPhaseResultMap() + ", successBytes=" + this.getSuccessBytes() + ", speed=" + this.getSpeed() + ")";
    }
}
