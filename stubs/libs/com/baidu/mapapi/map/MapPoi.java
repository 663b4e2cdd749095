// Stand-in for the Baidu map SDK: map.MapPoi, a point of interest tapped on the map. The stand-in
// map shows no points of interest, so only the type is needed.
package com.baidu.mapapi.map;

public class MapPoi {
}
