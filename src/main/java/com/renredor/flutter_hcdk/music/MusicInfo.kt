/*
 * Record of one track; only artist can be reassigned after construction.
 */
package com.renredor.flutter_hcdk.music

data class MusicInfo(
	val id: Int,
	val title: String,
	var artist: String,
	val duration: Long,
)
