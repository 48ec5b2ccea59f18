package com.jetbrains.clones.core

/**
 * The hash of a node's subtree and its weight: the node's own weight plus that of its significant descendants.
 */
data class NodeHash(val hash: Long, val weight: Int)
