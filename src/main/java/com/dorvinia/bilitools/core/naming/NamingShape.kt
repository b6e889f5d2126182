package com.dorvinia.bilitools.core.naming

/** The shape of what is downloaded, each named by its own templates. */
enum class NamingShape {
    SingleVideo,
    MultiPageVideo,
    Collection,
    Bangumi,
    Audio,
}

/** Which part of the output path a template names. */
enum class NamingTemplateScope {
    Folder,
    File,
}
