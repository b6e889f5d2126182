package com.dorvinia.bilitools.data

import java.io.IOException

/** The site's API answered with a non-zero code. */
class BiliApiException(val code: Int, message: String?) : IOException(message)
