package com.brabelor.fina.sc.kmchkres.pojo;

import kmchkres.pojo.KmChkRes;

/**
 * A row of the check result screens (result and merge trees, summed results); same columns as a
 * check result.
 */
public class KmQuery extends KmChkRes {

	private static final long serialVersionUID = 1L;
}
