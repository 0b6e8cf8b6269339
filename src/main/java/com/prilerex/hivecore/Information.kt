package com.prilerex.hivecore

/*
Hive Common Core Module information
 */
object Information {
    const val Version = "16.0.3"
}
