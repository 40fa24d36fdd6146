package com.pelsatia.caroke.ui
