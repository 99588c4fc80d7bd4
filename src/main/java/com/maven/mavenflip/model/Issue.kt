package com.maven.mavenflip.model

/**
 * As a data class it compares by all fields, which the adapter relies on for its favorite and
 * download membership checks.
 */
data class Issue(val dbId: Long, val ed: String, val idPublish: Long?, val url: String?)

class Publish(val cd: String?, val titulo: String?)
