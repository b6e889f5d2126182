/*
 * Lists the parse result fields that a copy action can target.
 */
package com.dorvinia.bilitools.ui.parse

enum class ParseResultCopyTarget {
    Title,
    Description,
    CoverUrl,
    UpperName,
    PublicId,
    DetailValue,
}
