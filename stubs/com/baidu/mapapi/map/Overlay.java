// Stand-in for the map SDK's Overlay: the base of everything a map keeps on top of it.
package com.baidu.mapapi.map;

public abstract class Overlay {
}
