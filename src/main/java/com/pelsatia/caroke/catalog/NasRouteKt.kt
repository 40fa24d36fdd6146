package com.pelsatia.caroke.catalog
