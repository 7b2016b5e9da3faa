package com.renratia.life.world

import com.renratia.Logging

/** Debug log of the life world parts. */
fun log(tag: String, message: String) {
    Logging.log(tag, message)
}
