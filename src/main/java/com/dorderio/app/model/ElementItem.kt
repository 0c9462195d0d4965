package com.dorderio.app.model

/**
 * An entry of an element picker's list.
 */
interface ElementItem
