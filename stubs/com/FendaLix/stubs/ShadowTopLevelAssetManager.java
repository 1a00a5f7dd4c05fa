/*
 * Host correction for Robolectric: it lists the framework's assets as nested paths (geoid_map/README.md), where a
 * phone lists only the top-level names of the asset folder. This shadow of AssetManager keeps each name's first
 * path segment, once, so that listing the assets gives what a phone gives.
 */
package com.FendaLix.stubs;

import android.content.res.AssetManager;

import java.io.IOException;
import java.util.LinkedHashSet;
import java.util.Set;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowArscAssetManager14;

@Implements(AssetManager.class)
public class ShadowTopLevelAssetManager extends ShadowArscAssetManager14
{
    @Implementation
    protected static String[] nativeList(long ptr, String path) throws IOException
    {
	String[] names = ShadowArscAssetManager14.nativeList(ptr, path);
	if (names == null)
	    return null;
	// Cut names keep the parent shadow's order of first appearance; a null list passes through
	// unchanged.
	Set<String> topLevel = new LinkedHashSet<String>();
	for (String name : names)
	    topLevel.add(name.split("/")[0]);
	return topLevel.toArray(new String[0]);
    }
}
