package com.pelsatia.caroke.ui.ktv
