package com.dorvinia.bilitools.data

import java.io.IOException

/** 带有失败阶段 [stage] 的下载源异常。 */
class DownloadSourceFailure(
    val stage: String,
    cause: IOException
) : IOException(cause.message, cause)
