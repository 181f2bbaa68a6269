package com.cylerix.fconversation

/** The view ids that the lesson screens look up, the same as R.id. */
object ViewIds {
    val adView = R.id.adView
    val btnComplete = R.id.btnComplete
    val btnFavorite = R.id.btnFavorite
    val btnFilterOne = R.id.btnFilterOne
    val btnFilterThree = R.id.btnFilterThree
    val btnFilterTwo = R.id.btnFilterTwo
    val btnNext = R.id.btnNext
    val btnPlay = R.id.btnPlay
    val btnPractice = R.id.btnPractice
    val btnPrev = R.id.btnPrev
    val btnSpeed = R.id.btnSpeed
    val circleProgress = R.id.circleProgress
    val flPlay = R.id.flPlay
    val flexCharacters = R.id.flexCharacters
    val flexWords = R.id.flexWords
    val lnContainer = R.id.lnContainer
    val lnReplay = R.id.lnReplay
    val lnSpeed = R.id.lnSpeed
    val pb = R.id.pb
    val playButton = R.id.playButton
    val rcv = R.id.rcv
    val seekBar = R.id.seekBar
    val shimmerView = R.id.shimmerView
    val toolbar = R.id.toolbar
    val tvMean = R.id.tvMean
    val tvReplay = R.id.tvReplay
    val tvTitle = R.id.tvTitle
}
