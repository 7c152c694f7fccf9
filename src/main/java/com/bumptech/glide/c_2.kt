package com.bumptech.glide

import logging.DebugLog

object c_2 {
    fun B(line: String) = DebugLog.log(line)
}
