/*
 * Calls each map method once: it geocodes two addresses, reverse-geocodes a point with points of
 * interest, asks for place suggestions and lists three places sorted by distance from a fourth. It
 * then exports two orders to CSV and XLSX from templates under example/. The paths are relative,
 * so the program must run from the project root.
 */
package com.quamevia.tools.example;

import com.quamevia.tools.added.map.BaiduMap;
import com.quamevia.tools.added.map.PlaceSuggestVo;
import com.quamevia.tools.added.map.PositionVo;
import com.quamevia.tools.exporter.CsvExport;
import com.quamevia.tools.exporter.ExcelExport;
import com.quamevia.tools.exporter.ExportFactory;
import com.quamevia.tools.exporter.ExportType;

import java.io.File;
import java.util.Arrays;

import net.sf.json.JSONArray;

/**
 * Uses both libraries once. Run from the project root, with the ak as the first argument; with
 * -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=8090 the map calls go to the API stand-in on that port.
 */
public class Example {

    public static void main(String[] args) {
        // Without an argument the key "demo-ak" is sent.
        String ak = args.length > 0 ? args[0] : "demo-ak";
        BaiduMap map = new BaiduMap(ak);
        System.out.println("geocode 天安门: " + map.getLatitude("北京市东城区天安门"));
        System.out.println("geocode 东方明珠: " + map.getLatitude("上海市浦东新区东方明珠"));
        System.out.println("reverse geocode 39.99,116.32: "
                + map.getAddress(BaiduMap.GEOCODER_COORDTYPE_BD09LL, "39.99", "116.32", true));
        PlaceSuggestVo suggest = new PlaceSuggestVo();
        suggest.setQuery("大学");
        suggest.setRegion("北京");
        // The suggestion call takes its ak from the vo rather than from the map, so the ak has to
        // be set here as well.
        suggest.setAk(ak);
        System.out.println("suggestions 大学 in 北京: " + map.getAddress(suggest));
        // The list must not be empty, because getAddressDistance returns null for an empty one.
        for (PositionVo position : map.getAddressDistance(position("39.915119", "116.403963"), Arrays.asList(
                position("31.245105", "121.506377"), position("39.998877", "116.316833"),
                position("23.112223", "113.331084")))) {
            System.out.println("from 天安门 to " + position.getLat() + "," + position.getLng() + ": "
                    + position.getDistance() + " km");
        }

        // Each L1 list fills the repeated rows of the templates; total is a number here, whereas
        // ExportTest passes it as a string.
        JSONArray orders = JSONArray.fromObject("[{title:'Order 1',total:3,L1:[{name:'pen',qty:1},{name:'ink',qty:2}]},"
                + "{title:'Order 2',total:5,L1:[{name:'paper',qty:5}]}]");
        // example/target must already exist, because export throws UncheckedIOException when the
        // destination folder is missing.
        CsvExport csv = (CsvExport) ExportFactory.get(ExportType.CSV);
        csv.setTplFile(new File("example/template.csv"));
        csv.setDesFile(new File("example/target/orders.csv"));
        csv.setData(orders);
        csv.export();
        System.out.println("wrote " + csv.getDesFile());
        ExcelExport excel = (ExcelExport) ExportFactory.get(ExportType.EXCEL);
        excel.setTplFile(new File("example/template.xlsx"));
        excel.setDesFile(new File("example/target/orders.xlsx"));
        excel.setData(orders);
        // false keeps the template's cell styles, such as the bold titles and filled headers that
        // ExportTest checks.
        excel.setIgnoreStyle(false);
        excel.export();
        System.out.println("wrote example/target/orders.xlsx");
    }

    private static PositionVo position(String lat, String lng) {
        PositionVo position = new PositionVo();
        position.setLat(lat);
        position.setLng(lng);
        return position;
    }
}
