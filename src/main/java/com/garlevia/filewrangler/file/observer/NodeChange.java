/*
 * Kinds of change that file observers report to their listeners.
 */
package com.garlevia.filewrangler.file.observer;

public enum NodeChange
{
	Add,
	Remove,
	Update
}
