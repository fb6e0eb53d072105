/*
 * Converts Chinese text to pinyin with TinyPinyin. A static block configures it once, with the
 * bundled city dictionary plus a custom dictionary built from a classpath word list.
 */
package com.garralin.adf.dms.common.util;

import com.github.promeg.pinyinhelper.Pinyin;
import com.github.promeg.pinyinhelper.PinyinMapDict;
import com.github.promeg.tinypinyin.lexicons.java.cncity.CnCityDict;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * @Description: 汉字转拼音工具
 * @File: PinyinUtil
 */
public class PinyinUtil {
    private static final Logger logger = LoggerFactory.getLogger(PinyinUtil.class);

    static {
        Pinyin.init(Pinyin.newConfig().with(CnCityDict.getInstance()));

        // The custom dictionary's mapping() builds a fresh map from the resource file on each
        // call.
        Pinyin.add(new PinyinMapDict() {
            @Override
            public Map<String, String[]> mapping() {
                Map<String, String[]> map = new HashMap<>();
                addFileDict(map);
                return map;
            }
        });
    }

    private static void addFileDict(Map<String, String[]> map){
        BufferedReader reader = null;
        try {
            // 读取词库文件
            InputStream fileStream = PinyinUtil.class.getClassLoader().getResourceAsStream("cncity_fulllist.txt");
            reader = new BufferedReader(new InputStreamReader(fileStream, StandardCharsets.UTF_8));
            String line;
            while ((line = reader.readLine()) != null) {
                // Only lines with exactly two whitespace-separated tokens count. The first token
                // is syllables split on apostrophes, the second is the word, so the line ab'cd W
                // maps W to [ab, cd].
                String[] keyAndValue = line.split("\\s+");
                if (keyAndValue.length == 2){
                    String[] pinyinArray = keyAndValue[0].split("'");
                    // putIfAbsent keeps the first entry when a word repeats.
                    map.putIfAbsent(keyAndValue[1],pinyinArray);
                }
            }
        } catch (Exception e) {
            // A missing resource or a read error is logged, and the map keeps whatever lines were
            // read before it.
            logger.error("词典加载失败", e);
        }finally {
            ObjectCloseUtil.close(reader);
        }
    }

    public static String convertToPinYin(String str)
    {
        if (StringUtil.isEmptyOrWhiteSpace(str))
            return str;
        // Input that StringUtil.isEmptyOrWhiteSpace accepts comes back unchanged. Otherwise the
        // syllables are joined with no separator.
        return Pinyin.toPinyin(str,"");
    }
}
