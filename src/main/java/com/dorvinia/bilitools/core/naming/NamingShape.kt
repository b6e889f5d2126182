/*
 * The shapes of what is downloaded, each with its own file template, and the scopes that the user's
 * naming templates apply to.
 */
package com.dorvinia.bilitools.core.naming

enum class NamingShape(private val fileTemplate: String) {
    SingleVideo("{title}"),
    MultiPageVideo("P{index} {part}"),
    Collection("{index} {part}"),
    Bangumi("{index} {part}"),
    Audio("{title} - {upper}");

    /** The template used until the user writes one: a folder named after the media. */
    fun defaultTemplate(scope: NamingTemplateScope): String = when (scope) {
        NamingTemplateScope.Folder -> "{title}"
        NamingTemplateScope.File -> fileTemplate
    }
}

/** Which part of the output path a template names. */
enum class NamingTemplateScope {
    Folder,
    File,
}
