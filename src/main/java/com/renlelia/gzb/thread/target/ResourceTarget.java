package com.renlelia.gzb.thread.target;

/**
 * A {@link Target} that provides a barebones implementation of a target for arbitrary resource
 * types.
 */
public class ResourceTarget<RESOURCE> extends BaseTarget<RESOURCE> {

}
