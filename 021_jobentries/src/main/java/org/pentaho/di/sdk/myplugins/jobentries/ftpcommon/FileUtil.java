/*
 * Decides whether a local file passes a blacklist of extensions. It first matches the file's
 * leading bytes against a table of hex prefixes, and only when none matches does it fall back to
 * the extension in the file name. fileTypeCheck drives the flow. getFileType calls getFileHeader,
 * which reads up to 10 bytes and turns them into an uppercase hex string through bytesToHexString,
 * then scans FILE_TYPES for keys that start that string. A true result means the file is allowed;
 * false means it hit the blacklist.
 */
package org.pentaho.di.sdk.myplugins.jobentries.ftpcommon;

import com.google.common.collect.Maps;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;

public class FileUtil {

    /**
     * Keys are uppercase hex strings compared as prefixes of the header string, and values are the
     * lowercase extensions tied to each key. The map is public and mutable, so entries added
     * elsewhere join the lookup.
     */
    public static final HashMap<String, List<String>> FILE_TYPES = Maps.newHashMapWithExpectedSize(26);

    static {
        FILE_TYPES.put("FFD8FF", Arrays.asList("jpg", "jpeg"));
        FILE_TYPES.put("89504E47", Arrays.asList("png"));
        FILE_TYPES.put("47494638", Arrays.asList("gif"));
        FILE_TYPES.put("49492A00", Arrays.asList("tif"));
        FILE_TYPES.put("424D", Arrays.asList("bmp"));
        FILE_TYPES.put("3C21444F", Arrays.asList("html"));
        FILE_TYPES.put("38425053", Arrays.asList("psd"));
        FILE_TYPES.put("D0CF11E0", Arrays.asList("doc", "msi", "xls", "vsd", "wps", "ppt"));
        FILE_TYPES.put("25504446", Arrays.asList("pdf"));
        FILE_TYPES.put("2E524D46", Arrays.asList("rmvb", "ram", "rm"));
        FILE_TYPES.put("464C5601", Arrays.asList("flv"));
        FILE_TYPES.put("00000020", Arrays.asList("mp4"));
        FILE_TYPES.put("000001BA", Arrays.asList("mpg"));
        FILE_TYPES.put("52494646", Arrays.asList("avi", "wav"));
        FILE_TYPES.put("49443303", Arrays.asList("mp3"));
        FILE_TYPES.put("4D546864", Arrays.asList("mid"));
        FILE_TYPES.put("52617221", Arrays.asList("rar"));
        FILE_TYPES.put("4D5A", Arrays.asList("exe", "com", "sys", "dll"));
        FILE_TYPES.put("3C254020", Arrays.asList("jsp"));
        FILE_TYPES.put("3C3F786D", Arrays.asList("xml", "jmx"));
        FILE_TYPES.put("2F2A", Arrays.asList("sql", "c"));
        FILE_TYPES.put("7061636B", Arrays.asList("java"));
        FILE_TYPES.put("40656368", Arrays.asList("bat"));
        FILE_TYPES.put("1F8B0800", Arrays.asList("gz"));
        FILE_TYPES.put("CAFEBABE", Arrays.asList("class"));
        FILE_TYPES.put("504B0304", Arrays.asList("docx", "xlsx", "vsdx", "pptx", "zip", "jar"));
        FILE_TYPES.put("64383A61", Arrays.asList("torrent"));
        FILE_TYPES.put("3F5F0300", Arrays.asList("hlp"));
        FILE_TYPES.put("7B5C7274", Arrays.asList("rtf"));
        FILE_TYPES.put("464F524D", Arrays.asList("aif"));
        FILE_TYPES.put("2E736E64", Arrays.asList("au"));
        FILE_TYPES.put("3026B275", Arrays.asList("wmv", "wma"));
        FILE_TYPES.put("1A45DFA3", Arrays.asList("mkv"));
        FILE_TYPES.put("00000014", Arrays.asList("mov"));
        FILE_TYPES.put("4D4D4D44", Arrays.asList("mmf"));
        FILE_TYPES.put("2321414D", Arrays.asList("amr"));
        FILE_TYPES.put("FFF95080", Arrays.asList("aac"));
        FILE_TYPES.put("664C6143", Arrays.asList("flac"));
        FILE_TYPES.put("696E636C", Arrays.asList("asm"));
        FILE_TYPES.put("377ABCAF", Arrays.asList("7z"));
    }

    /**
     * A null or empty blacklist allows everything. When the header is recognised the name is
     * ignored: a file whose header matches the key listing "zip" is rejected by the blacklist
     * ["zip"] even if it is named report.txt. List.contains matches exactly and case-sensitively,
     * so blacklist entries must be lowercase to meet the table values and the lowercased name
     * extension.
     */
    public static boolean fileTypeCheck(File file, List<String> suffix) {
        if (CollectionUtils.isEmpty(suffix)) {
            return true;
        }

        List<String> fileType = getFileType(file);

        if (fileType == null) {
            return fileSuffixCheck(file, suffix);
        }

        for (String type : fileType) {
            if (suffix.contains(type)) {
                return false;
            }
        }

        return true;
    }

    /**
     * 文件后缀检测
     *
     * @param file file
     * @return boolean
     */
    public static boolean fileSuffixCheck(File file, List<String> suffix) {
        // 1.识别后缀
        int index = file.getName().lastIndexOf(".");

        // Uses the text after the last dot, lowercased: "Archive.TAR.GZ" yields "gz". A name with
        // no dot is allowed.
        if (index > -1) {
            return !suffix.contains(file.getName().substring(index + 1).toLowerCase());
        }

        return true;
    }

    /**
     * @param file file
     * @return List<String>
     */
    public static List<String> getFileType(File file) {

        String value = getFileHeader(file);

        List<String> result = null;
        // The loop checks every entry without stopping early. If more than one key prefixes the
        // header, the one visited last in the HashMap's iteration order is returned.
        for (Map.Entry<String, List<String>> entry : FILE_TYPES.entrySet()) {

            if (value.startsWith(entry.getKey())) {
                result = entry.getValue();
            }
        }

        return result;
    }

    /**
     * 获取文件头前10个字节，以十六进制字符串表示
     *
     * @param file file
     * @return String
     */
    public static String getFileHeader(File file) {
        FileInputStream is = null;
        String value = "";

        // Any exception while opening or reading is swallowed and value keeps its initial content.
        // The finally block closes the stream whenever it was opened.
        try {
            is = new FileInputStream(file);
            byte[] b = new byte[10];
            // A single read can return fewer than 10 bytes. The unread tail of b stays zero and is
            // encoded as "00" pairs, so any file that opened yields a 20-character string.
            is.read(b, 0, b.length);
            value = bytesToHexString(b);
        } catch (Exception e) {
            ;
        } finally {
            if (null != is) {
                try {
                    is.close();
                } catch (IOException e) {
                    ;
                }
            }
        }

        return value;
    }

    /**
     * 二进制转十六进制
     *
     * @param src byte[]
     * @return String
     */
    private static String bytesToHexString(byte[] src) {
        StringBuilder builder = new StringBuilder();

        // Only a null or empty array reaches this branch; getFileHeader always passes a 10-byte
        // array.
        if (src == null || src.length <= 0) {
            return null;
        }

        String hv;
        for (int i = 0; i < src.length; i++) {
            // 以十六进制（基数 16）无符号整数形式返回一个整数参数的字符串表示形式，并转换为大写
            hv = Integer.toHexString(src[i] & 0xFF).toUpperCase();

            // Pads single-digit values, so "A" becomes "0A". This keeps two characters per byte
            // and keeps the prefixes aligned with the FILE_TYPES keys.
            if (hv.length() < 2) {
                builder.append(0);
            }

            builder.append(hv);
        }

        return builder.toString();
    }

}
