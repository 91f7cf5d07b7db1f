package com.alsalin.core.source
