/*
 * Declares TumblrRetrievalService with no members, so it holds no state.
 */
package com.valrabex.photohub.stream.tumblr;

public class TumblrRetrievalService
{
}
