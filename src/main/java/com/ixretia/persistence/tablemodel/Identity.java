package com.ixretia.persistence.tablemodel;

/**
 * Internal class representing value of identity column (it has generated value).
 */
public class Identity {}
