/*
 * Wraps two Baidu Map HTTP services and adds a local distance calculation. Geocoding turns an
 * address into coordinates, or coordinates into an address. Place suggestion lists places that
 * match a query. Each request is built as a URL query string, fetched as a UTF-8 string and parsed
 * into a JSONObject. A blank reply gives null. The distance helpers use the haversine formula to
 * write each position's distance from a centre into its PositionVo, then sort the list.
 */
package com.quamevia.tools.added.map;

import io.github.imrobin.commons.StringUtil;
import io.github.imrobin.commons.collection.CollectionUtil;
import io.github.imrobin.commons.http.HttpUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.sf.json.JSONObject;

import static java.lang.Math.*;

public class BaiduMap {

    private static final float EARTH_RADIUS = 6378.137F; // 地球半径。
    private static final String BAIDU_MAP_GEOCODER_URL = "http://api.map.baidu.com/geocoder/v2/";
    private static final String BAIDU_MAP_PLACE_SUGGESTION_URL = "http://api.map.baidu.com/place/v2/suggestion";

    // 坐标类型
    public static final String GEOCODER_COORDTYPE_WGS84LL = "wgs84ll";// GPS经纬度
    public static final String GEOCODER_COORDTYPE_GCJ02LL = "gcj02ll";// 国测局加密经纬度
    public static final String GEOCODER_COORDTYPE_BD09LL = "bd09ll";// 百度加密经纬度
    public static final String GEOCODER_COORDTYPE_BD09MC = "bd09mc";// 百度加密墨卡托坐标

    /**
     * Key sent with both geocoder requests; the place suggestion request takes its key from
     * PlaceSuggestVo instead.
     */
    private String ak = null;

    /**
     * @param ak 申请的ak
     */
    public BaiduMap(String ak) {
        this.ak = ak;
    }

    /**
     * 获取地址的经纬度。
     *
     * @param address 详细的地址
     * @return 地址的经纬度
     */
    public JSONObject getLatitude(String address) {
        try {
            // The address may hold spaces or Chinese text, so it is percent-encoded before being
            // put into the query string.
            address = URLEncoder.encode(address, "UTF-8");
            String url = BAIDU_MAP_GEOCODER_URL + "?address=" + address + "&output=json&ak=" + ak;
            String str = HttpUtil.get(url, "utf-8");
            // A blank reply yields null, and so does any exception from encoding, the request or
            // JSON parsing, caught below.
            if (!StringUtil.isNotBlank(str)) {
                return null;
            }
            return JSONObject.fromObject(str);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * 通过经纬度获取地址
     *
     * @param coordtype 可选参数，坐标类型，目前支持的坐标类型包括：bd09ll（百度经纬度坐标）、 bd09mc（百度米制坐标）、gcj02ll（国测局经纬度坐标）、
     *                  wgs84ll （ GPS经纬度）。
     * @param lat       纬度值
     * @param lng       经度值
     * @param ispois    是否展示周边信息
     * @return 地址信息，失败时为null
     */
    public JSONObject getAddress(String coordtype, String lat, String lng, boolean ispois) {
        try {
            // The service takes the flag as 1 or 0, not as true or false.
            int pois = ispois ? 1 : 0;
            // A blank coordtype is left out of the URL entirely rather than sent as an empty
            // parameter.
            if (StringUtil.isNotBlank(coordtype))
                coordtype = "&coordtype=" + coordtype;
            else
                coordtype = "";
            String url = BAIDU_MAP_GEOCODER_URL + "?location=" + lat + "," + lng + coordtype + "&output=json&ak=" + ak
                    + "&pois=" + pois;
            String str = HttpUtil.get(url, "utf-8");
            if (!StringUtil.isNotBlank(str)) {
                return null;
            }
            return JSONObject.fromObject(str);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Builds the query only from the non-blank fields of the value object. Output defaults to
     * json. A null value object sends the bare URL. Unlike the geocoder methods, this one has no
     * try/catch, so errors from the request or parsing reach the caller.
     */
    public JSONObject getAddress(PlaceSuggestVo placeSuggestVo) {
        StringBuilder urlBuilder = new StringBuilder(BAIDU_MAP_PLACE_SUGGESTION_URL);
        if (placeSuggestVo != null) {
            if (StringUtil.isNotBlank(placeSuggestVo.getQuery())) {
                urlBuilder.append("?query=" + encode(placeSuggestVo.getQuery()));
            }
            if (StringUtil.isNotBlank(placeSuggestVo.getRegion())) {
                urlBuilder.append("&region=" + encode(placeSuggestVo.getRegion()));
            }
            if (StringUtil.isNotBlank(placeSuggestVo.getOutput())) {
                urlBuilder.append("&output=" + placeSuggestVo.getOutput());
            }else {
                urlBuilder.append("&output=json");
            }
            if (StringUtil.isNotBlank(placeSuggestVo.getAk())) {
                urlBuilder.append("&ak=" + placeSuggestVo.getAk());
            }
            if (StringUtil.isNotBlank(placeSuggestVo.getLocation())) {
                urlBuilder.append("&location=" + placeSuggestVo.getLocation());
            }
        }

        String response = HttpUtil.get(urlBuilder.toString(), "utf-8");
        if (StringUtil.isNotBlank(response)) {
            return JSONObject.fromObject(response);
        }
        return null;
    }

    /**
     * 计算各位置到给定位置的距离并按距离排序。
     * 经纬度用小数点后6位的格式，"39.990496，116.312584"
     *
     * @param positionVo 中心位置的纬度和经度
     * @param posVoList  待计算的位置列表，距离（单位：km）写入各元素
     * @return 排序后的位置列表，列表为空时为null
     */
    public List<PositionVo> getAddressDistance(PositionVo positionVo, List<PositionVo> posVoList) {
        // The centre is parsed before the empty check, so it must hold valid numbers even when the
        // list is empty.
        double newLat = Double.parseDouble(positionVo.getLat());
        double newLng = Double.parseDouble(positionVo.getLng());
        double lat, lng;
        List<PositionVo> positionList = new ArrayList<PositionVo>();
        if (CollectionUtil.isEmpty(posVoList)) {
            return null;
        }
        int size = posVoList.size();
        for (int i = 0; i < size; i++) {
            lat = Double.parseDouble(posVoList.get(i).getLat());
            lng = Double.parseDouble(posVoList.get(i).getLng());
            double distance = this.getDistanceOfMeter(newLat, newLng, lat, lng);
            // Meters are stored as a kilometre string; for example 1234.0 m becomes "1.234".
            posVoList.get(i).setDistance(String.valueOf(distance / 1000));
            positionList.add(posVoList.get(i));
        }
        // Sorts by PositionVo's own natural ordering. The returned list is new, but its elements
        // are the caller's objects, now updated with distances.
        Collections.sort(positionList);
        return positionList;
    }

    /********************************************** 以下为工具方法 ****************************************************************/
    /**
     * 给定的纬度1，经度1；纬度2，经度2. 计算2个经纬度之间的的距离。
     *
     * @param lat1 用户纬度
     * @param lng1 用户经度
     * @param lat2 商家纬度
     * @param lng2 商家经度
     * @return 距离 （单位：米）
     */
    public double getDistanceOfMeter(double lat1, double lng1, double lat2, double lng2) {
        double radLat1 = rad(lat1);
        double radLat2 = rad(lat2);
        double a = radLat1 - radLat2;
        double b = rad(lng1) - rad(lng2);
        // Haversine formula: s is the central angle in radians, so multiplying by the radius gives
        // kilometres.
        double s = 2 * asin(sqrt(pow(sin(a / 2), 2) + cos(radLat1) * cos(radLat2) * pow(sin(b / 2), 2)));
        s = s * EARTH_RADIUS;
        // Kilometres times 10000 gives tenths of a metre, which is rounded to a long. The long
        // division by 10 then drops the last digit. For example, 1.23456 km becomes 12345.6,
        // rounds to 12346, and ends as 1234.0 m.
        s = round(s * 10000) / 10;
        return s;
    }

    /**
     * Converts degrees to radians, since the java.lang.Math trig functions expect radians.
     */
    private double rad(double d) {
        return d * PI / 180.0;
    }

    private String encode(String s) {
        try {
            return URLEncoder.encode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // Every JVM must support UTF-8, so this wraps a checked exception that cannot occur in
            // practice.
            throw new IllegalStateException(e);
        }
    }

}
