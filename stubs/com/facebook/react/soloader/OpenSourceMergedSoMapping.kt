// Stand-in for React Native's OpenSourceMergedSoMapping: the merged-library mapping given to SoLoader.init.
package com.facebook.react.soloader

object OpenSourceMergedSoMapping
