/*
 * Totals that getProperty() adds to while walking a folder tree.
 */
package com.privenex.filemanager.webstorage.boxnet;

public class FileProperty {
	int folderCount;
	int fileCount;
	int entryNo;
	long size;
}
