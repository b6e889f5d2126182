package com.dorvinia.bilitools.core.naming

/** The shape of what is downloaded, each named by its own templates. */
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
